/*
 * Copies the picked video into a local .mp4 file and rejects it if it is over the size limit. It
 * then tries to read a thumbnail and duration and passes the file and these details to
 * sendVideoWithUpload. An exception anywhere in these steps becomes a short Toast and is not
 * rethrown.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.example.chatapp.data.Message
import com.example.chatapp.util.VideoThumbnailExtractor

/** 处理选中的视频 */
private suspend fun handlePickedVideo(
    uri: Uri,
    context: Context,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>,
    pendingUploadIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    serviceChatId: String,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    lastMessageId: androidx.compose.runtime.MutableState<String>
) {
    try {
        // If uriToFile returns null, the function returns quietly with no Toast.
        val videoFile = uriToFile(context, uri, ".mp4") ?: return

        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes.
        if (videoFile.length() > 100 * 1024 * 1024) {
            Toast.makeText(context, "视频过大（超过100MB）", Toast.LENGTH_SHORT).show()
            return
        }

        // 提取视频时长和缩略图
        val videoInfo = try {
            VideoThumbnailExtractor.extract(context, Uri.fromFile(videoFile))
        } catch (e: Exception) { null }
        val thumbnailPath = videoInfo?.thumbnailPath
        val videoDuration = videoInfo?.durationSeconds ?: 0

        sendVideoWithUpload(
            messages, pendingUploadIds, context, serviceChatId,
            isLoading, lastMessageId,
            videoFile, thumbnailPath, videoDuration
        )
    } catch (e: Exception) {
        Toast.makeText(context, "视频处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
