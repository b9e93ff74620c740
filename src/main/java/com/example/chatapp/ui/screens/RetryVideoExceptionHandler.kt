/*
 * Marks the message with msg.id as FAILED when a video retry throws, using the exception's
 * message, or a fixed fallback text when that message is null.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message
import com.example.chatapp.data.UploadStatus

class RetryVideoExceptionHandler(
    private val msg: Message,
    private val e: Exception,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        updateMessageUploadStatus(
            messages = messages,
            msgId = msg.id,
            newStatus = UploadStatus.FAILED,
            error = e.message ?: "网络异常"
        )
    }
}
