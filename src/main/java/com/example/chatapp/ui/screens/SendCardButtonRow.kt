/*
 * Draws a row with the selected friend/group count out of 9 and a confirm button that sends a
 * user's card to every selected target. On click, it first checks the website config. In
 * member-only mode, a user with neither membership flag gets the member dialog instead. Otherwise
 * it sends to each target in list order, counting successes and failures, then reports through a
 * toast and the onSuccess or onDismiss callbacks. The shared sending flag disables the button and
 * swaps its label while work runs.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import com.example.chatapp.data.User
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebsiteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按钮行：确定按钮
 */
@Composable
internal fun SendCardButtonRow(
    totalCount: Int,
    selectedTargets: MutableState<List<CardShareTarget>>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    cardUser: User,
    onSuccess: () -> Unit,
    context: Context,
    onDismiss: () -> Unit,
    showMemberDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左边显示计数
        Text(
            "好友/群 (${totalCount}/9)",
            color = Color(0xFF666666),
            fontSize = 14.sp
        )

        // The weighted spacer takes the leftover width, pushing the button to the right end.
        Spacer(modifier = Modifier.weight(1f))

        // With no targets the click does nothing; otherwise sending is set true before the
        // coroutine starts, so the button disables at once.
        Button(
            onClick = {
                if (selectedTargets.value.isEmpty()) return@Button
                sending.value = true
                scope.launch {
                    // 检查网站配置：会员独享模式下，非会员不可发送名片
                    val configResult = UserRepository.getWebsiteConfig()
                    // A failed config fetch, or data that is not a WebsiteConfig, counts as
                    // member-only off, so sending goes ahead.
                    val memberOnlyChat = if (configResult is Result.Success) {
                        (configResult.data as? WebsiteConfig)?.memberOnlyChat ?: false
                    } else {
                        false
                    }
                    // Blocked only when member-only mode is on and the user has neither isMember
                    // nor inviteRewardMember.
                    if (memberOnlyChat && !currentUser.value.isMember && !currentUser.value.inviteRewardMember) {
                        // 非会员，显示会员对话框
                        showMemberDialog.value = true
                        // The flag must be cleared before returning, or the button would stay
                        // disabled showing the sending label.
                        sending.value = false
                        return@launch
                    }

                    // Counters drive the outcome branch below; lastError keeps only the first
                    // Error message.
                    var successCount = 0
                    var failCount = 0
                    var lastError = ""

                    // Friends go through a chat lookup and then a card message; any other type is
                    // treated as a group.
                    selectedTargets.value.forEach { target ->
                        if (target.type == CardShareType.FRIEND) {
                            // 发给好友：创建或获取聊天，发送名片消息
                            val chatResult = UserRepository.getOrCreateChat(target.id)
                            // A failed chat lookup counts as a failure but records no message in
                            // lastError.
                            if (chatResult is Result.Success) {
                                val msgResult = UserRepository.sendCardMessage(
                                    chatResult.data, cardUser.id, cardUser.name, cardUser.avatar
                                )
                                // A result that is neither Success nor Error changes neither
                                // counter.
                                if (msgResult is Result.Success) {
                                    successCount++
                                } else if (msgResult is Result.Error) {
                                    failCount++
                                    if (lastError.isEmpty()) lastError = msgResult.message
                                }
                            } else {
                                failCount++
                            }
                        } else {
                            // 发给群：发送名片消息
                            val groupMsgResult = UserRepository.sendCardGroupMessage(
                                target.id, cardUser.id, cardUser.name, cardUser.avatar
                            )
                            if (groupMsgResult is Result.Success) {
                                successCount++
                            } else if (groupMsgResult is Result.Error) {
                                failCount++
                                if (lastError.isEmpty()) lastError = groupMsgResult.message
                            }
                        }
                    }

                    // Cleared before reporting, so the button re-enables whichever outcome
                    // follows.
                    sending.value = false
                    // All succeeded closes through onSuccess with no toast; e.g. 2 successes and 1
                    // failure instead toasts the two counts and still calls onSuccess.
                    if (successCount > 0 && failCount == 0) {
                        onSuccess()
                    } else if (successCount > 0 && failCount > 0) {
                        android.widget.Toast.makeText(context, "成功${successCount}个，失败${failCount}个", android.widget.Toast.LENGTH_SHORT).show()
                        onSuccess()
                    } else if (failCount > 0) {
                        // Nothing succeeded: show the first recorded error, or the generic text
                        // when only chat lookups failed.
                        android.widget.Toast.makeText(context, lastError.ifEmpty { "发送失败" }, android.widget.Toast.LENGTH_SHORT).show()
                    }
                    // Runs whenever nothing succeeded, even when no result was Success or Error
                    // and so no toast was shown.
                    if (successCount == 0) {
                        onDismiss()
                    }
                }
            },
            modifier = Modifier.width(120.dp).height(40.dp),
            enabled = selectedTargets.value.isNotEmpty() && !sending.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160),
                disabledContainerColor = Color(0xFFCCCCCC)
            )
        ) {
            // The label follows the same sending flag that disables the button.
            Text(
                if (sending.value) "发送中..." else "确定",
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}
