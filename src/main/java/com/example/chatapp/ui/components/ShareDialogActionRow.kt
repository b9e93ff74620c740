/*
 * Renders the share dialog's bottom row, which shows the selected count against 9 and a confirm
 * button that shares the post with every selected friend or group. The caller owns the state
 * holders: selectedTargets controls whether the button is enabled, sending is true while the
 * coroutine runs, and showMemberDialog is raised when the membership check fails. On click, the
 * coroutine reads the website config and may stop at the membership check. Otherwise it sends to
 * each target in turn, counts successes and keeps the first error message. It then reports the
 * outcome and closes the dialog.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.data.currentUser
import com.example.chatapp.network.WebsiteConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 分享弹窗底部操作栏：显示数量 (x/9) 与确定按钮。 */
@Composable
fun ShareDialogActionRow(
    totalCount: Int,
    selectedTargets: MutableState<List<PostShareTarget>>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    postId: String,
    postContent: String,
    postAuthorAvatar: String,
    onShareSuccess: () -> Unit,
    context: Context,
    onDismiss: () -> Unit,
    showMemberDialog: MutableState<Boolean>
) {
    // 底部操作栏：数量 + 确定按钮
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 9 is only displayed here, and this row does not enforce it.
        Text("好友/群 ($totalCount/9)", fontSize = 14.sp, color = Color(0xFF666666))
        Spacer(Modifier.weight(1f))
        // Blocking the button while sending is true stops a second tap from starting a second send
        // loop.
        val canConfirm = selectedTargets.value.isNotEmpty() && !sending.value
        Button(
            onClick = {
                if (selectedTargets.value.isEmpty()) return@Button
                sending.value = true
                scope.launch {
                    // 检查网站配置，判断是否为会员限制模式
                    val websiteConfigResult = com.example.chatapp.network.UserRepository.getWebsiteConfig()
                    // A failed config request, or data that is not a WebsiteConfig, counts as not
                    // member-only, so sharing goes ahead without the membership check.
                    val memberOnlyChat = when (websiteConfigResult) {
                        is com.example.chatapp.network.Result.Success -> {
                            (websiteConfigResult.data as? WebsiteConfig)?.memberOnlyChat ?: false
                        }
                        is com.example.chatapp.network.Result.Error -> false
                    }
                    // 如果是会员限制模式，检查当前用户是否为会员或邀请奖励会员
                    if (memberOnlyChat) {
                        val user = currentUser.value
                        // Either flag is enough to pass, so only a user with both flags false is
                        // stopped.
                        if (!user.isMember && !user.inviteRewardMember) {
                            showMemberDialog.value = true
                            // Resetting sending re-enables the button, and onDismiss is skipped,
                            // so the share dialog stays open under the member dialog.
                            sending.value = false; return@launch
                        }
                    }
                    var successCount = 0
                    var lastError = ""
                    for (target in selectedTargets.value) {
                        if (target.type == PostShareTargetType.FRIEND) {
                            // A friend needs a chat first. If getOrCreateChat fails, that target
                            // is skipped without recording an error.
                            val chatResult = com.example.chatapp.network.UserRepository.getOrCreateChat(target.id)
                            if (chatResult is com.example.chatapp.network.Result.Success) {
                                val sendResult = com.example.chatapp.network.UserRepository.sendPostShareMessage(chatResult.data, postContent, postId, postAuthorAvatar)
                                // Only the first error is kept. For example, with targets failing
                                // "A", succeeding, then failing "B", successCount is 1 and
                                // lastError stays "A".
                                if (sendResult is com.example.chatapp.network.Result.Success) successCount++ else if (sendResult is com.example.chatapp.network.Result.Error && lastError.isEmpty()) lastError = sendResult.message
                            }
                        } else {
                            val sendResult = com.example.chatapp.network.UserRepository.sendPostShareGroupMessage(target.id, postContent, postId, postAuthorAvatar)
                            if (sendResult is com.example.chatapp.network.Result.Success) successCount++ else if (sendResult is com.example.chatapp.network.Result.Error && lastError.isEmpty()) lastError = sendResult.message
                        }
                    }
                    // Sending is cleared before the callbacks so the button state is correct if
                    // the dialog is shown again.
                    sending.value = false
                    // A toast appears only when nothing succeeded and an error was recorded. If
                    // every failure came from chat creation, no message is shown.
                    if (successCount > 0) onShareSuccess()
                    else if (lastError.isNotEmpty()) Toast.makeText(context, lastError, Toast.LENGTH_SHORT).show()
                    // The dialog closes on every outcome after the loop, including total failure.
                    onDismiss()
                }
            },
            modifier = Modifier.width(120.dp).height(40.dp),
            enabled = canConfirm,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160), disabledContainerColor = Color(0xFFCCCCCC))
        ) {
            Text(if (sending.value) "发送中..." else "确定", fontSize = 14.sp, color = Color.White)
        }
    }
}
