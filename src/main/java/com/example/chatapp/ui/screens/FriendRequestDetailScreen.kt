/*
 * Shows one friend request in full: the sender's avatar, name and profile line, the message,
 * source and time, and at the bottom either action buttons or a final status. Everything is read
 * from the FriendRequestDTO passed in; the screen loads nothing itself. While the status is
 * "pending", the coroutine scope, context and a processing flag are handed to
 * FriendRequestActionButtons, and both of its outcomes report back through onActionDone. For a
 * request that is already settled, only an accepted one reacts to a tap, through onChatOpened.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Icon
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
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.ui.components.NetworkAvatar

/** 好友申请详情：申请人资料与留言；待处理时显示拒绝 / 通过 */
@Composable
fun FriendRequestDetailScreen(
    request: FriendRequestDTO,
    onBack: () -> Unit,
    onActionDone: () -> Unit,
    onChatOpened: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the flag keeps its value across recompositions; it is created here and passed
    // to FriendRequestActionButtons, so it lives as long as this screen stays in the composition.
    val processing = remember { mutableStateOf(false) }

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
                    Text("好友申请", modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    NetworkAvatar(avatarUrl = request.sender_avatar, name = request.sender_name, size = 56)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(request.sender_name, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                        // Joins only the non-empty parts with " · ". Age counts only when above
                        // zero, so gender "F", age 0 and region "Shanghai" give "F · Shanghai",
                        // and age 25 with nothing else gives "25岁".
                        val extra = listOf(
                            request.sender_gender,
                            if (request.sender_age > 0) "${request.sender_age}岁" else "",
                            request.sender_region
                        ).filter { it.isNotEmpty() }.joinToString(" · ")
                        // When gender, age and region are all missing, extra is empty and no
                        // second line is drawn.
                        if (extra.isNotEmpty()) Text(extra, fontSize = 13.sp, color = Color(0xFF999999))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // An empty message falls back to a fixed default text, so this line always has
                    // content; the source line below is skipped when empty, while the time is
                    // shown as given.
                    Text("留言：${request.message.ifEmpty { "之前就想加你为好友" }}", fontSize = 14.sp, color = Color(0xFF333333))
                    if (request.source.isNotEmpty()) {
                        Text("来源：${request.source}", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 8.dp))
                    }
                    Text("时间：${request.request_time}", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 8.dp))
                }
            }
            // The weighted spacer takes all leftover height, which pins the action area to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            // Only the exact status "pending" shows buttons; "accepted" gives a tappable label
            // that calls onChatOpened, and every other value, unknown ones included, falls to the
            // rejected label with no tap handler.
            if (request.status == "pending") {
                Surface(modifier = Modifier.fillMaxWidth(), shadowElevation = 4.dp, color = Color.White) {
                    // Reject and accept both map to onActionDone, so the caller learns only that
                    // the request was handled, not which way.
                    FriendRequestActionButtons(processing, scope, request, context, onReject = onActionDone, onAccept = onActionDone)
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp).then(if (request.status == "accepted") Modifier.clickable(onClick = onChatOpened) else Modifier), contentAlignment = Alignment.Center) {
                    Text(if (request.status == "accepted") "已添加" else "已拒绝", fontSize = 14.sp, color = Color(0xFF999999))
                }
            }
        }
    }
}
