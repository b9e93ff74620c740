/*
 * Downloads the currently previewed image message to the device and reports success or failure in
 * a short toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import com.example.chatapp.util.DownloadUtil

suspend fun saveImagePreview(context: Context, previewMessage: MutableState<Message?>) {
    // A preview must be open when this is called; a null value throws here.
    val message = previewMessage.value!!
    // For image messages the content field holds the image URL.
    val imageUrl = message.content
    val fileName = DownloadUtil.getFileNameFromUrl(imageUrl, ".jpg")
    val success = DownloadUtil.downloadImage(context, imageUrl, fileName)
    Toast.makeText(context, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
}
