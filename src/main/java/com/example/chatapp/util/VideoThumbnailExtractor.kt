/*
 * Reads a video's duration with MediaMetadataRetriever, which is released on every path, and only
 * then asks for a thumbnail. A missing, unreadable or zero duration gives null.
 */
package com.example.chatapp.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.example.chatapp.ui.components.extractVideoThumbnail

/** 上传视频前取时长和缩略图（缩略图由 ChatInputBar 的 extractVideoThumbnail 取 8% 处的关键帧） */
object VideoThumbnailExtractor {

    data class VideoInfo(val thumbnailPath: String?, val durationSeconds: Int)

    /** 读不出时长时返回 null */
    fun extract(context: Context, videoUri: Uri): VideoInfo? {
        val retriever = MediaMetadataRetriever()
        val durationMs = try {
            retriever.setDataSource(context, videoUri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            return null
        } finally {
            retriever.release()
        }
        if (durationMs <= 0L) return null
        /**
         * Whole seconds, rounded down: 61900 ms gives 61. A failed thumbnail leaves the path null
         * but still returns a result.
         */
        return VideoInfo(extractVideoThumbnail(context, videoUri)?.absolutePath, (durationMs / 1000).toInt())
    }
}
