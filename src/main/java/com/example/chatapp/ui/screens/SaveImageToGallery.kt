/*
 * Downloads the image in the message being previewed into the gallery and shows a toast that
 * reports whether the download succeeded.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import com.example.chatapp.util.DownloadUtil

/** 保存预览图片到相册 */
internal class SaveImageToGallery(
    private val context: Context,
    private val previewMessage: MutableState<Message?>
) {
    suspend operator fun invoke() {
        // The !! throws if no message is being previewed, so callers must set previewMessage
        // first. The message content is used as the image URL.
        val imageUrl = previewMessage.value!!.content
        val fileName = DownloadUtil.getFileNameFromUrl(imageUrl, ".jpg")
        val success = DownloadUtil.downloadImage(context, imageUrl, fileName)
        Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
