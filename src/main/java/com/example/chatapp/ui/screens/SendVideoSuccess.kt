/*
 * Handles a successful send by replacing the local placeholder with the server message. It then
 * refetches the messages and marks the service chat read.
 */
package com.example.chatapp.ui.screens

import android.content.Context

import com.example.chatapp.data.Message
import com.example.chatapp.network.dto.ServiceChatMessageDTO

/**
 * 发送视频成功处理：无论返回什么都刷新消息
 */
private suspend fun sendVideoSuccess(
    sendRes: com.example.chatapp.network.Result<ServiceChatMessageDTO>,
    localMsgId: String,
    content: String,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>,
    pendingUploadIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    context: Context,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    lastMessageId: androidx.compose.runtime.MutableState<String>
) {
    // The caller must pass Result.Success, or the cast throws.
    val sentMessage = (sendRes as com.example.chatapp.network.Result.Success<ServiceChatMessageDTO>).data

    if (sentMessage != null) {
        // If the server returns no id, the local id is also used as the server id.
        val serverMsgId = sentMessage.id ?: localMsgId
        replaceMessageWithServerMsg(messages, pendingUploadIds, localMsgId, serverMsgId, content)
    }

    // This runs even when data is null, so the list is always refreshed.
    fetchMessages(messages, context, isLoading, lastMessageId, true)

    // Any error from marking the chat read is discarded, because the send has already completed.
    try {
        com.example.chatapp.network.UserRepository.markServiceChatRead()
    } catch (e: Exception) {}
}
