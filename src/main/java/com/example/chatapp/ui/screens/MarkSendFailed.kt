/*
 * Marks one local message FAILED using the error text from a send result.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message
import com.example.chatapp.network.dto.ServiceChatMessageDTO

/** 标记发送失败 */
private fun markSendFailed(
    localMsgId: String,
    sendRes: com.example.chatapp.network.Result<ServiceChatMessageDTO>,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>
) {
    // The cast throws unless sendRes is Result.Error, so only call this on the error branch.
    updateMessageUploadStatus(messages, localMsgId, com.example.chatapp.data.UploadStatus.FAILED,
        (sendRes as com.example.chatapp.network.Result.Error).message ?: "发送失败")
}
