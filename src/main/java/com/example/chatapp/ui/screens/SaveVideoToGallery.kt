/*
 * Downloads a video from a given URL into the gallery, naming the file from the URL, and shows a
 * toast that reports success or failure.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.util.DownloadUtil

/** 保存预览视频到相册 */
internal class SaveVideoToGallery(
    private val videoUrl: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        val fileName = DownloadUtil.getFileNameFromUrl(videoUrl, ".mp4")
        val success = DownloadUtil.downloadVideo(context, videoUrl, fileName)
        Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
