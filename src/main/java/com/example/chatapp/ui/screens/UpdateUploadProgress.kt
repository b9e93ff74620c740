/*
 * Passes the upload progress value for one local message, found by its local id, to
 * updateMessageUploadProgress.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

/** 更新上传进度 */
private fun updateUploadProgress(
    localMsgId: String,
    currentProgress: Float,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>
) {
    updateMessageUploadProgress(messages, localMsgId, currentProgress)
}
