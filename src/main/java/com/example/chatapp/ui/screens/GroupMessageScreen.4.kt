package com.example.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.example.chatapp.ChatApplication
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.launch

@Composable
fun GroupMessageScreen(
    groupId: String,
    groupName: String,
    initialPendingMessages: List<PendingMessage> = emptyList(),
    onBack: () -> Unit,
    onGroupSettings: () -> Unit = {},
    onGroupNotices: () -> Unit = {},
    onGroupFiles: () -> Unit = {},
    onGroupAnnouncements: () -> Unit = {}
) {
    val localRepo = remember { LocalMessageRepository.getInstance(ChatApplication.instance) }
    val scope = rememberCoroutineScope()
    var friendRemarks by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var groupBurnMessage by remember { mutableStateOf<Message?>(null) } // 记录当前正在显示焚烧界面的消息
    var groupBurnCountdown by remember { mutableStateOf(0) } // 记录当前焚烧倒计时

    fun optimisticGroupSend(
        groupId: String, content: String, messageType: String, sendAction: suspend () -> Result<GroupMessageDTO>
    ): Result<GroupMessageDTO> {
        // The cleared mark is removed before the new message is added.
        localRepo.unmarkChatCleared(groupId)
        // Millisecond time plus a 0–999 suffix from nanoTime, so two sends within the same
        // millisecond usually get different temporary ids.
        val tempMsgId = "temp_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
        val nowStr = com.example.chatapp.ui.util.TimeFormat.nowString()

        // Temporary local message shown while the send is in flight
        val optimisticLocalMsg = LocalMessage(
            messageId = tempMsgId, chatId = groupId, senderId = SessionManager.getUserId() ?: "",
            senderName = SessionManager.getName() ?: "", senderAvatar = SessionManager.getAvatar() ?: "",
            content = content, type = messageType, sendTime = nowStr, isSelf = true,
            uploadStatus = "UPLOADING"
        )

        scope.launch {
            MessagePollingService.appendMessageToFlow(groupId, optimisticLocalMsg)
            localRepo.insertMessage(optimisticLocalMsg)
            // The preview is cut to the first 50 characters of the content.
            localRepo.updateGroupChatLastMessage(groupId, content.take(50), nowStr, 0)

            val result = sendAction()
            when (result) {
                is Result.Success -> {
                    val dto = result.data
                    val localDb = dto.toLocalMessage(groupId)
                    // The server copy enters the flow before it is stored; if storing throws, it
                    // is taken out of the flow again below.
                    MessagePollingService.appendMessageToFlow(groupId, localDb)

                    try {
                        localRepo.insertMessage(localDb)
                        // The temporary row is deleted only after the server copy is inserted, so
                        // the chat never lacks both.
                        localRepo.physicalDeleteMessageById(tempMsgId)
                        localRepo.updateGroupChatLastMessage(
                            groupId,
                            formatGroupPreview(dto, friendRemarks[dto.sender_id]),
                            dto.send_time,
                            0
                        )
                    } catch (e: Exception) {
                        MessagePollingService.removeMessageFromFlow(groupId, localDb.messageId)
                        localRepo.updateMessageUploadFailed(tempMsgId, e.message ?: "数据库保存失败")
                        // Matches the temporary id or any message still UPLOADING, and sets them
                        // to FAILED with progress reset to 0.
                        MessagePollingService.updateMessageInFlow(groupId, tempMsgId) { msg ->
                            if (msg.messageId == tempMsgId || msg.uploadStatus == "UPLOADING") {
                                msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                            } else msg
                        }
                    }
                }

                is Result.Error -> {
                    localRepo.updateMessageUploadFailed(tempMsgId, result.message)
                    MessagePollingService.updateMessageInFlow(groupId, tempMsgId) { msg ->
                        if (msg.messageId == tempMsgId || msg.uploadStatus == "UPLOADING") {
                            msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                        } else msg
                    }
                }
            }
        }
        val optimisticDto = GroupMessageDTO(
            message_id = tempMsgId, group_id = groupId, content = content, message_type = messageType,
            sender_id = SessionManager.getUserId() ?: "", sender_name = SessionManager.getName() ?: "",
            sender_avatar = SessionManager.getAvatar() ?: "", send_time = nowStr, is_self = true
        )
        // Returns success at once with the temporary id. The real outcome only reaches the flow
        // and local store later, either as the server copy replacing this one or as a FAILED
        // status.
        return Result.Success(optimisticDto)
    }

    fun startBurnView(targetMessage: Message) {
        // Marking as viewed runs in the background; the 10-second countdown starts without waiting
        // for it.
        scope.launch { UserRepository.markGroupBurnMessageViewed(targetMessage.id) }
        groupBurnMessage = targetMessage
        groupBurnCountdown = 10
    }

}
