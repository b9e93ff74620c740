/*
 * Forwards a caller-supplied progress value for msg.id to updateMessageUploadProgress, whereas
 * RetryVideoProgressUpdate always writes 0.95f.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message

class RetryVideoUploadProgressUpdate(
    private val msg: Message,
    private val currentProgress: Float,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        updateMessageUploadProgress(messages, msg.id, currentProgress)
    }
}
