/*
 * Marks the message FAILED when the video upload itself reports failure, using uploadResult.error,
 * or a fixed fallback text when that is null.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.util.VideoUploadResult

class RetryVideoUploadFailureHandler(
    private val msg: Message,
    private val uploadResult: VideoUploadResult,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        updateMessageUploadStatus(
            messages = messages,
            msgId = msg.id,
            newStatus = UploadStatus.FAILED,
            error = uploadResult.error ?: "上传失败"
        )
    }
}
