/*
 * Marks the message with msg.id as FAILED after a video retry's send call returned an error,
 * keeping the error's message or a fallback text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.network.Result
import com.example.chatapp.network.dto.ServiceChatMessageDTO

class RetryVideoFailureHandler(
    private val msg: Message,
    private val sendRes: Result<ServiceChatMessageDTO>,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        // sendRes must be a Result.Error; any other Result makes the cast throw before the status
        // is changed.
        updateMessageUploadStatus(
            messages = messages,
            msgId = msg.id,
            newStatus = UploadStatus.FAILED,
            error = (sendRes as Result.Error).message ?: "发送失败"
        )
    }
}
