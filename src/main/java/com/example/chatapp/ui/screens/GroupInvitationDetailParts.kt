/*
 * Building blocks for a group-invitation detail view and for accepting an invitation straight from
 * a list. The read-only composables take a GroupInvitationDTO and show a header, the group's
 * avatar and id, the inviter, note and time, a status row, and two fixed labels. InvitationActions
 * and processGroupInvitation both call UserRepository.acceptGroupInvitation, and InvitationActions
 * also calls rejectGroupInvitation. Each branches on Result.Success or Result.Error and shows a
 * Toast either way. All state belongs to the caller and arrives as MutableState: InvitationActions
 * writes processing and localStatus, while processGroupInvitation replaces the list held in
 * itemsState.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun InvitationHeader(onBack: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        // Color.Unspecified as tint draws the back drawable in its own colours; the icon is
        // start-aligned while the title is centred in the same Box.
        Icon(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).clickable(onClick = onBack).align(Alignment.CenterStart),
            tint = Color.Unspecified
        )
        Text("群聊邀请", modifier = Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun InvitationInfo(invitation: GroupInvitationDTO) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        NetworkAvatar(avatarUrl = invitation.group_avatar, name = invitation.group_name, size = 56)
        Spacer(Modifier.width(12.dp))
        Column {
            // An empty group name falls back to the generic label instead of leaving a blank
            // title.
            Text(invitation.group_name.ifEmpty { "群聊" }, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text("群号：${invitation.group_id}", fontSize = 13.sp, color = Color(0xFF999999))
        }
    }
}

@Composable
internal fun InvitationDetails(invitation: GroupInvitationDTO) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("邀请人：${invitation.inviter_name}", fontSize = 14.sp, color = Color(0xFF333333))
        // The note line is left out entirely when the message is empty, so the time line follows
        // the inviter directly.
        if (invitation.message.isNotEmpty()) {
            Text("留言：${invitation.message}", fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(top = 8.dp))
        }
        Text("时间：${invitation.request_time}", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
internal fun InvitationStatus(status: String) {
    // Maps the server status string to a label and colour: only pending is green and only
    // waiting_review is orange. Any value not listed, including an empty or unknown string, falls
    // to else and shows as rejected; e.g. "cancelled" → 已拒绝 in grey.
    val (text, color) = when (status) {
        "pending" -> "待处理" to Color(0xFF07C160)
        "waiting_review" -> "等待管理员确认" to Color(0xFFFF9500)
        "accepted" -> "已加入" to Color(0xFF999999)
        "expired" -> "已过期" to Color(0xFF999999)
        else -> "已拒绝" to Color(0xFF999999)
    }
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("状态", fontSize = 14.sp, color = Color(0xFF666666), modifier = Modifier.weight(1f))
        Text(text, fontSize = 14.sp, color = color)
    }
}

@Composable
internal fun WaitingReviewLabel() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        Text("已接受邀请，等待管理员确认", fontSize = 14.sp, color = Color(0xFFFF9500))
    }
}

@Composable
internal fun ExpiredLabel() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        Text("邀请已过期", fontSize = 14.sp, color = Color(0xFF999999))
    }
}

/** 接受 / 拒绝按钮：处理中两个按钮都不可点 */
@Composable
internal fun InvitationActions(
    processing: MutableState<Boolean>,
    scope: CoroutineScope,
    invitation: GroupInvitationDTO,
    context: Context,
    onReject: () -> Unit,
    localStatus: MutableState<String?>,
    onAccept: () -> Unit
) {
    // Both buttons read the same processing flag, so once either is tapped both stay disabled
    // until the request it started has finished.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedButton(
            onClick = {
                processing.value = true
                scope.launch {
                    // processing was set true synchronously before launch. On success the local
                    // status becomes rejected before onReject runs. On error only the server's
                    // message is toasted and localStatus keeps its old value.
                    when (val r = UserRepository.rejectGroupInvitation(invitation.id)) {
                        is Result.Success -> {
                            localStatus.value = "rejected"
                            Toast.makeText(context, "已拒绝", Toast.LENGTH_SHORT).show()
                            onReject()
                        }
                        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                    }
                    // Runs after either branch, so both buttons are re-enabled whether the call
                    // succeeded or failed.
                    processing.value = false
                }
            },
            enabled = !processing.value,
            modifier = Modifier.weight(1f).height(44.dp),
            shape = RoundedCornerShape(8.dp)
        ) { Text("拒绝", color = Color(0xFF666666)) }
        Button(
            onClick = {
                processing.value = true
                scope.launch {
                    when (val r = UserRepository.acceptGroupInvitation(invitation.id)) {
                        is Result.Success -> {
                            localStatus.value = "accepted"
                            // Uses the server's success message only when it is non-null and
                            // non-empty, otherwise the default text; e.g. message = "" → ifEmpty
                            // yields null → 已加入群聊.
                            Toast.makeText(context, r.message?.ifEmpty { null } ?: "已加入群聊", Toast.LENGTH_SHORT).show()
                            onAccept()
                        }
                        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                    }
                    // Same reset as the reject path: both buttons become tappable again after any
                    // result.
                    processing.value = false
                }
            },
            enabled = !processing.value,
            modifier = Modifier.weight(1f).height(44.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
        ) { Text("接受", color = Color.White) }
    }
}

/** 列表中的快捷接受：成功后把该条记录标为已加入 */
internal suspend fun processGroupInvitation(
    item: NewFriendItem,
    onRequestProcessed: () -> Unit,
    context: Context,
    itemsState: MutableState<List<NewFriendItem>>
) {
    // Precondition: item must be a NewFriendItem.Group; any other subtype throws
    // ClassCastException here, before any request is made.
    val invitation = (item as NewFriendItem.Group).data
    when (val r = UserRepository.acceptGroupInvitation(invitation.id)) {
        is Result.Success -> {
            // Builds a new list instead of mutating the old one, so assigning it changes the state
            // value and readers recompose. Only the Group entry with the same id gets status
            // accepted; every other entry is kept as is.
            itemsState.value = itemsState.value.map {
                if (it is NewFriendItem.Group && it.id == item.id) it.copy(data = it.data.copy(status = "accepted")) else it
            }
            onRequestProcessed()
            // On error nothing in the list changes and onRequestProcessed is not called; only the
            // error message is shown.
            Toast.makeText(context, r.message?.ifEmpty { null } ?: "已加入群聊", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
}
