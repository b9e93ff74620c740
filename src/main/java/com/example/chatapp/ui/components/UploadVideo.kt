/*
 * Copies a picked video into the cache dir on the IO dispatcher and rejects unreadable or
 * oversized copies with a Toast. It then extracts a cover frame and duration, and passes the file
 * and that metadata to the VideoUploadManager singleton.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.example.chatapp.util.VideoThumbnailExtractor
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 视频上传和提取其中一帧的缩略图。
suspend fun uploadVideo(
    context: Context,
    uri: Uri,
    chatId: String,
    isGroup: Boolean
) {
    // 构造缓存文件
    val videoFile = withContext(Dispatchers.IO) {
        try {
            val mimeType = context.contentResolver.getType(uri)
            // The extension is the MIME subtype, so video/webm gives .webm; a null type falls back
            // to .mp4.
            val extension = if (mimeType != null) "." + mimeType.substringAfterLast("/") else ".mp4"
            val tempFile = File(context.cacheDir, "video_${System.currentTimeMillis()}$extension")

            // If openInputStream returns null nothing is written, and the check below turns the
            // missing file into null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            if (tempFile.exists() && tempFile.length() > 0) tempFile else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    if (videoFile == null) {
        Toast.makeText(context, "视频文件读取失败", Toast.LENGTH_SHORT).show()
        return
    }

    // 限制大小（最大 100MB）
    val maxSize = 100 * 1024 * 1024L
    // The limit is 104,857,600 bytes; a file of exactly that size still passes.
    if (videoFile.length() > maxSize) {
        Toast.makeText(context, "视频过大（超过100MB），无法上传", Toast.LENGTH_LONG).show()
        return
    }

    // 上传前提取缩略图和时长
    var thumbPath: String? = null
    var duration = 0

        // Extraction failure is only logged; the upload then goes ahead with thumbPath null and
        // duration 0.
        try {
        // 提取封面
        val videoInfo = VideoThumbnailExtractor.extract(context, Uri.fromFile(videoFile))
        if (videoInfo != null) {
            thumbPath = videoInfo.thumbnailPath
            duration = videoInfo.durationSeconds
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    Log.d("VideoPicker", "视频文件: ${videoFile.length()} bytes, 路径: ${videoFile.absolutePath}")

    // 把准备好的数据全部传给管理器
    VideoUploadManager.getInstance().startVideoUpload(
        context = context,
        videoFile = videoFile,
        thumbnailPath = thumbPath, // 传入已经做好的缩略图路径
        durationSeconds = duration, // 传入已经算好的时长
        chatId = chatId,
        isGroup = isGroup
    )
}
