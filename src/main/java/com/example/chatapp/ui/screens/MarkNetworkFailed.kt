/*
 * Marks one local message FAILED after an exception, using the exception's message or a fallback
 * text.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

/** 处理网络异常 */
private fun markNetworkFailed(
    localMsgId: String,
    e: Exception,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>
) {
    updateMessageUploadStatus(messages, localMsgId, com.example.chatapp.data.UploadStatus.FAILED,
        e.message ?: "网络异常")
}
