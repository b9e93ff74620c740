/*
 * Marks one local video message FAILED using the upload result's error text, or a generic text
 * when error is null.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message
import com.example.chatapp.util.VideoUploadResult

/** 处理上传失败 */
private fun markUploadFailed(
    localMsgId: String,
    uploadResult: VideoUploadResult,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>
) {
    updateMessageUploadStatus(messages, localMsgId, com.example.chatapp.data.UploadStatus.FAILED,
        uploadResult.error ?: "上传失败")
}
