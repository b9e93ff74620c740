/*
 * Downloads a video from its URL under a file name built from that URL, with .mp4 passed as the
 * extension, then toasts the outcome.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.util.DownloadUtil

suspend fun saveVideo(context: Context, videoUrl: String) {
    val fileName = DownloadUtil.getFileNameFromUrl(videoUrl, ".mp4")
    val success = DownloadUtil.downloadVideo(context, videoUrl, fileName)
    Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
}
