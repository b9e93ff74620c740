/*
 * Forwards every selected message to every selected friend or group by resending its content, then
 * reports the result. It first checks the site config for member-only chat and stops with the
 * member dialog if the current user has neither membership flag. Friend targets first resolve a
 * chat session id, while group targets use their own id. Each send the server confirms is pushed
 * into the polling service's flow and saved to the local database. Success and failure counts pick
 * the final toast and decide whether the success callback runs, and the caller's sending flag is
 * cleared before each return.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.currentUser
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.WebsiteConfig
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import java.util.UUID

internal suspend fun forwardMessages(
    selectedTargets: SnapshotStateList<ForwardTarget>,
    validMessages: SnapshotStateList<LocalMessage>,
    context: Context,
    onForwardSuccess: () -> Unit,
    onBack: () -> Unit,
    showMemberDialog: MutableState<Boolean>,
    sending: MutableState<Boolean>
) {
    // A failed or non-success config lookup gives null here, so the membership gate is skipped and
    // forwarding goes ahead.
    val config = (UserRepository.getWebsiteConfig() as? Result.Success)?.data as? WebsiteConfig
    if (config?.memberOnlyChat == true) {
        val user = currentUser.value
        // Either a paid membership or an invite-reward membership is enough to pass the gate.
        if (!user.isMember && !user.inviteRewardMember) {
            showMemberDialog.value = true
            sending.value = false
            return
        }
    }

    val currentUserId = SessionManager.userId ?: ""
    // Profile lookups are best effort; failures fall back to the defaults
    val name = try {
        (UserRepository.getProfile() as? Result.Success)?.data?.name
    } catch (e: Exception) {
        null
    } ?: "我"
    // The profile is fetched a second time here for the avatar, and an empty string is the
    // fallback.
    val avatar = try {
        (UserRepository.getProfile() as? Result.Success)?.data?.avatar
    } catch (e: Exception) {
        null
    } ?: ""
    // One timestamp is shared by all messages built in this run.
    val nowTimeStr = com.example.chatapp.ui.util.TimeFormat.nowString()
    var successCount = 0
    var failCount = 0

    for (target in selectedTargets) {
        // A failed chat lookup counts as only one failure for the whole friend, and all of that
        // friend's messages are skipped. For example, 3 messages to that friend add 1 to
        // failCount, not 3.
        val sessionId: String = if (target.type == ForwardTargetType.FRIEND) {
            (UserRepository.getOrCreateChat(target.id) as? Result.Success)?.data ?: run {
                failCount++
                continue
            }
        } else {
            target.id
        }

        for (msg in validMessages) {
            val privatePendingId = UUID.randomUUID().toString()
            val localPrivateMsg = LocalMessage(
                messageId = privatePendingId,
                chatId = sessionId,
                senderId = currentUserId,
                senderName = name,
                senderAvatar = avatar,
                content = msg.content,
                type = msg.type,
                sendTime = nowTimeStr,
                isBurnAfterRead = msg.isBurnAfterRead,
                uploadStatus = "UPLOADING",
                cardUserId = msg.cardUserId,
                cardUserName = msg.cardUserName,
                cardUserAvatar = msg.cardUserAvatar
            )
            if (target.type == ForwardTargetType.FRIEND) {
                when (val res = UserRepository.sendMessage(sessionId, msg.content, msg.type, msg.isBurnAfterRead)) {
                    is Result.Success -> {
                        // The stored copy is built from the server's reply, cast to the
                        // private-chat DTO, and is shown in the live flow before it is saved.
                        val local = (res.data as ChatMessageDTO).toLocalMessage(sessionId)
                        MessagePollingService.appendMessageToFlow(sessionId, local)
                        LocalMessageRepository.getInstance(context).insertMessage(local)
                        successCount++
                    }
                    is Result.Error -> {
                        // A membership error ends the whole forward at once. No summary toast,
                        // onForwardSuccess or onBack follows, even if earlier sends succeeded.
                        failCount++
                        if (res.message.contains("会员")) {
                            Toast.makeText(context, "该功能为会员专属，请先开通会员", Toast.LENGTH_LONG).show()
                            sending.value = false
                            return
                        }
                    }
                }
            } else {
                when (val res = UserRepository.sendGroupMessage(sessionId, msg.content, msg.type, msg.isBurnAfterRead)) {
                    is Result.Success -> {
                        // Group replies are cast to the group DTO, otherwise the handling matches
                        // the friend branch.
                        val local = (res.data as GroupMessageDTO).toLocalMessage(sessionId)
                        MessagePollingService.appendMessageToFlow(sessionId, local)
                        LocalMessageRepository.getInstance(context).insertMessage(local)
                        successCount++
                    }
                    is Result.Error -> {
                        failCount++
                        if (res.message.contains("会员")) {
                            Toast.makeText(context, "该功能为会员专属，请先开通会员", Toast.LENGTH_LONG).show()
                            sending.value = false
                            return
                        }
                    }
                }
            }
        }
    }

    sending.value = false
    val total = validMessages.size * selectedTargets.size
    // For example, 2 messages to 2 groups with one failed send give 3 successes and 1 failure, so
    // the mixed toast is shown.
    if (failCount == 0) {
        Toast.makeText(context, "已转发 $successCount 条消息", Toast.LENGTH_SHORT).show()
    } else if (successCount == 0) {
        Toast.makeText(context, "转发失败", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "成功 $successCount 条，失败 $failCount 条", Toast.LENGTH_SHORT).show()
    }
    // onForwardSuccess runs if at least one send succeeded, and onBack runs on every path that
    // reaches this point.
    if (successCount > 0) {
        onForwardSuccess()
    }
    onBack()
}
