/*
 * Draws the confirm row of a group-sharing dialog: a counter of chosen targets and a button that
 * sends a group card to each of them. A tap sets the shared sending flag, then a coroutine in the
 * supplied scope reads the website config. When chat is member-only and the current user lacks
 * both membership flags, the coroutine opens the member dialog and stops. Otherwise it sends to
 * each target in turn, tallies successes and failures, and picks the toast and callbacks from
 * those counts. The selection, sending and member-dialog states belong to the caller, and the
 * coroutine clears the sending flag on both of its normal exits.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebsiteConfig

import kotlinx.coroutines.launch

/**
 * Keeps the caller's states and callbacks so the row can be called like a composable function;
 * invoke() has to run inside composition.
 */
internal class ShareGroupDialogButtonRow(
    private val totalCount: Int,
    private val selectedTargets: androidx.compose.runtime.MutableState<List<CardShareTarget>>,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val groupId: String,
    private val groupName: String,
    private val groupAvatar: String,
    private val onSuccess: () -> Unit,
    private val context: android.content.Context,
    private val onDismiss: () -> Unit,
    private val showMemberDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The counter shows totalCount against a fixed cap of 9.
            Text("\u597D\u53CB/\u7FA4 ($totalCount/9)", fontSize = 14.sp, color = Color(0xFF666666))
            Spacer(modifier = Modifier.weight(1f))
            // Disabling the button while nothing is selected or a send is running keeps a second
            // tap from starting another send loop over the same targets.
            val canConfirm = selectedTargets.value.isNotEmpty() && !sending.value
            Button(
                onClick = {
                    if (selectedTargets.value.isEmpty()) return@Button
                    sending.value = true
                    scope.launch {
                        val configResult = UserRepository.getWebsiteConfig()
                        // A failed config fetch counts as not member-only, so sending goes ahead.
                        val memberOnly = configResult.let { r -> when (r) { is Result.Success -> (r.data as? WebsiteConfig)?.memberOnlyChat ?: false; is Result.Error -> false } } ?: false
                        // When chat is restricted to members, non-members get the member dialog instead
                        if (memberOnly) {
                            val me = currentUser.value
                            // Either membership flag is enough to skip the member dialog.
                            if (!me.isMember && !me.inviteRewardMember) {
                                showMemberDialog.value = true
                                sending.value = false
                                return@launch
                            }
                        }
                        var successCount = 0
                        var failCount = 0
                        var lastError = ""

                        // The list is read once when the loop starts, and each send is awaited
                        // before the next, so targets are handled in list order.
                        for (target in selectedTargets.value) {
                            if (target.type == CardShareType.FRIEND) {
                                // A friend target needs a chat id first, so it costs two calls,
                                // while a group target is sent to directly by its id.
                                val chatResult = UserRepository.getOrCreateChat(target.id)
                                if (chatResult is Result.Success) {
                                    val result = UserRepository.sendGroupCardMessage(chatResult.data, groupId, groupName, groupAvatar)
                                    when (result) {
                                        is Result.Success -> successCount++
                                        is Result.Error -> { failCount++; if (lastError.isEmpty()) lastError = result.message }
                                    }
                                } else {
                                    // A failure to get the chat adds to failCount but leaves
                                    // lastError unchanged, so the fallback toast text may be
                                    // shown.
                                    failCount++
                                }
                            } else {
                                val result = UserRepository.sendGroupCardGroupMessage(target.id, groupId, groupName, groupAvatar)
                                when (result) {
                                    is Result.Success -> successCount++
                                    is Result.Error -> { failCount++; if (lastError.isEmpty()) lastError = result.message }
                                }
                            }
                        }

                        sending.value = false
                        // Example: with 3 targets, 2 successes and 1 failure take the second
                        // branch, which shows a count toast and calls onSuccess. With 0 successes
                        // and 2 failures, the first error or the fallback text is shown and
                        // onDismiss runs. If the loop ran over an empty list, no branch fires.
                        if (successCount > 0 && failCount == 0) {
                            onSuccess()
                        } else if (successCount > 0 && failCount > 0) {
                            Toast.makeText(context, "\u6210\u529F${successCount}\u4E2A\uFF0C\u5931\u8D25${failCount}\u4E2A", Toast.LENGTH_SHORT).show()
                            onSuccess()
                        } else if (failCount > 0) {
                            Toast.makeText(context, lastError.ifEmpty { "\u53D1\u9001\u5931\u8D25" }, Toast.LENGTH_SHORT).show()
                        }
                        // The dialog is closed here only when nothing succeeded, because the
                        // success paths hand closing to onSuccess.
                        if (successCount == 0) onDismiss()
                    }
                },
                modifier = Modifier
                    .width(120.dp)
                    .height(40.dp),
                enabled = canConfirm,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160), disabledContainerColor = Color(0xFFCCCCCC)),
            ) {
                // The label switches while sending is true.
                Text(if (sending.value) "\u53D1\u9001\u4E2D..." else "\u786E\u5B9A", fontSize = 14.sp, color = Color(0xFFFFFFFF))
            }
        }
    }
}
