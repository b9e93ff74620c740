/*
 * Compresses a picked image into a temporary file, uploads it through UserRepository and stores
 * the returned URL in groupAvatarUrl. isUploadingAvatar is set true at the start and set back to
 * false on both the read-failure and upload paths.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.utils.ImageUtils

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun uploadGroupAvatar(
    context: Context,
    uri: Uri,
    isUploadingAvatar: MutableState<Boolean>,
    groupAvatarUrl: MutableState<String>
) {
    isUploadingAvatar.value = true
    val file = ImageUtils.uriToAvatarCompressedFile(context, uri)
    // A null file means the image could not be read or compressed, so the flag is cleared before
    // returning early.
    if (file == null) {
        isUploadingAvatar.value = false
        Toast.makeText(context, "读取图片失败", Toast.LENGTH_SHORT).show()
        return
    }

    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    file.asRequestBody(mimeType.toMediaTypeOrNull())

    // On success result.data becomes the avatar URL. On error the previous URL is kept and the
    // message is shown in a toast.
    when (val result = UserRepository.uploadImage(file)) {
        is Result.Success -> groupAvatarUrl.value = result.data
        is Result.Error -> Toast.makeText(context, "头像上传失败：${result.message}", Toast.LENGTH_SHORT).show()
    }
    // The compressed file is deleted after either outcome, and only then is the flag cleared.
    file.delete()
    isUploadingAvatar.value = false
}
