/*
 * Sets the upload progress of the message with msg.id to the fixed value 0.95f.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message

class RetryVideoProgressUpdate(
    private val msg: Message,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        updateMessageUploadProgress(messages, msg.id, 0.95f)
    }
}
