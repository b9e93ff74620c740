/*
 * Compresses a picked image, uploads it, then saves the returned URL as the group's avatar on the
 * backend, reporting progress and results through the caller's Compose states and toasts. The
 * avatar update call runs only after the image upload succeeds. groupAvatarUrl and currentGroup
 * change only when both calls succeed. isUploadingAvatar is set true on entry and is reset to
 * false on every path that returns.
 */
package com.example.chatapp.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 上传群头像
 */
internal suspend fun uploadGroupAvatar(
    context: android.content.Context, uri: Uri, groupId: String,
    isUploadingAvatar: MutableState<Boolean>,
    groupAvatarUrl: MutableState<String>,
    currentGroup: MutableState<GroupChat?>
) {
    // The flag is raised before compression, so the busy state also covers reading the image.
    isUploadingAvatar.value = true
    val avatarFile = com.example.chatapp.utils.ImageUtils.uriToAvatarCompressedFile(context, uri)
    // This early return happens before the try block, so the finally below never runs here and the
    // flag must be cleared by hand.
    if (avatarFile == null) {
        isUploadingAvatar.value = false
        android.widget.Toast.makeText(context, "读取图片失败", android.widget.Toast.LENGTH_SHORT)
            .show()
        return
    }

    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    val requestBody = avatarFile.asRequestBody(mimeType.toMediaTypeOrNull())

    try {
    when (val uploadResult = com.example.chatapp.network.UserRepository.uploadImage(avatarFile)) {
        is com.example.chatapp.network.Result.Success -> {
            // 更新群头像到后端
            when (val updateResult =
                com.example.chatapp.network.UserRepository.updateGroupAvatar(groupId, uploadResult.data)) {
                is com.example.chatapp.network.Result.Success -> {
                    // Both fields take the URL returned by the upload call, not the local uri.
                    groupAvatarUrl.value = uploadResult.data
                    // 同步更新本地 currentGroup
                    currentGroup.value = currentGroup.value?.copy(avatar = uploadResult.data)
                    android.widget.Toast.makeText(
                        context, "群头像已更新", android.widget.Toast.LENGTH_SHORT
                    ).show()
                }

                is com.example.chatapp.network.Result.Error -> {
                    android.widget.Toast.makeText(
                        context, "保存失败：${updateResult.message}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        is com.example.chatapp.network.Result.Error -> {
            android.widget.Toast.makeText(
                context, "上传失败：${uploadResult.message}", android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
    } finally {
        // The compressed file is deleted and the busy flag cleared on success, on an error result,
        // or when either call throws.
        avatarFile?.delete()
        isUploadingAvatar.value = false
    }
}
