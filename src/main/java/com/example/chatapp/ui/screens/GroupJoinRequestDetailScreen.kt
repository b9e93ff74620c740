/*
 * A full-screen view where a group owner or admin handles one GroupJoinRequestDTO. It shows the
 * applicant (the row passes applicant_id to onUserTap), the optional inviter and note, and the
 * request time. Below that it shows either reject/approve buttons or a final result label. Two
 * remembered states drive that bottom area: processing disables both buttons while an action runs,
 * and currentStatus, seeded from request.status, picks which branch is drawn. Each button launches
 * rejectGroupJoinRequestAction or approveGroupJoinRequestAction in the screen's coroutine scope,
 * passing the request, context, onActionDone, currentStatus and processing.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.launch

/** 入群申请详情（群主/管理员）：同意或拒绝；点申请人进入其资料页 */
@Composable
fun GroupJoinRequestDetailScreen(
    request: GroupJoinRequestDTO,
    onBack: () -> Unit,
    onActionDone: () -> Unit,
    onUserTap: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val processing = remember { mutableStateOf(false) }
    // Seeded once from request.status. remember has no key, so the value survives recompositions,
    // and any new value stored here re-selects the bottom branch without re-reading the request.
    val currentStatus = remember { mutableStateOf(request.status) }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column {
            Surface(shadowElevation = 4.dp, color = Color.White, modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).clickable(onClick = onBack).align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    Text("入群申请", modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                // clickable comes before padding, so the whole row, including its 16dp padding,
                // responds to the tap.
                Row(
                    modifier = Modifier.clickable { onUserTap(request.applicant_id) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    NetworkAvatar(avatarUrl = request.applicant_avatar, name = request.applicant_name, size = 56)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // A blank applicant name falls back to the generic user label.
                        Text(request.applicant_name.ifEmpty { "用户" }, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                        Text("申请加入群聊「${request.group_name}」", fontSize = 13.sp, color = Color(0xFF999999))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The inviter and note lines appear only when non-empty. Each carries bottom
                    // padding, so the time line below stays spaced whether or not they are
                    // present.
                    if (request.inviter_name.isNotEmpty()) {
                        Text("邀请人：${request.inviter_name}", fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(bottom = 8.dp))
                    }
                    if (request.message.isNotEmpty()) {
                        Text("留言：${request.message}", fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(bottom = 8.dp))
                    }
                    Text("时间：${request.request_time}", fontSize = 13.sp, color = Color(0xFF999999))
                }
            }
            // Takes all remaining height in the Column, pushing the action row or the result label
            // to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            // Both pending and waiting_review count as still open and show the buttons; every
            // other status shows a fixed label instead.
            if (currentStatus.value == "pending" || currentStatus.value == "waiting_review") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // processing is set true inside onClick, before the coroutine starts, so both
                    // buttons are disabled on the next recomposition. The flag is then handed to
                    // the action together with currentStatus.
                    OutlinedButton(
                        onClick = {
                            processing.value = true
                            scope.launch { rejectGroupJoinRequestAction(request, context, onActionDone, currentStatus, processing) }
                        },
                        enabled = !processing.value,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(8.dp)
                    ) { Text("拒绝", color = Color(0xFF666666)) }
                    // Mirrors the reject button but launches approveGroupJoinRequestAction with
                    // the same arguments.
                    Button(
                        onClick = {
                            processing.value = true
                            scope.launch { approveGroupJoinRequestAction(request, context, onActionDone, currentStatus, processing) }
                        },
                        enabled = !processing.value,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                    ) { Text("同意", color = Color.White) }
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    // Only approved reads as agreed. Any other closed status, e.g. rejected or an
                    // unrecognised string, reads as rejected.
                    Text(if (currentStatus.value == "approved") "已同意" else "已拒绝", fontSize = 14.sp, color = Color(0xFF999999))
                }
            }
        }
    }
}
