/*
 * Writes the fixed progress value 0.95f for the message identified by localMsgId, the same value
 * the retry path uses.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message

class SendVideoProgressUpdate(
    private val localMsgId: String,
    private val messages: SnapshotStateList<Message>
) {
    suspend operator fun invoke() {
        updateMessageUploadProgress(messages, localMsgId, 0.95f)
    }
}
