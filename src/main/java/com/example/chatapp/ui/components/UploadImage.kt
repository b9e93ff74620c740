/*
 * Converts the image Uri to a file and starts a normal upload with isBurn false, refreshing
 * messages through the caller's callback. A null file skips both.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.net.Uri

fun uploadImage(
    uri: Uri,
    imageUploadManager: ImageUploadManager,
    context: Context,
    chatId: String,
    isGroup: Boolean,
    onRefreshMessages: () -> Unit
) {
    val imageFile = uriToFile(context, uri)

    if (imageFile != null) {
        imageUploadManager.startImageUpload(
            context = context,
            imageFile = imageFile,
            chatId = chatId,
            isGroup = isGroup,
            isBurn = false,
            onSuccess = { onRefreshMessages() }
        )
        // Refreshes right after starting the upload; onSuccess refreshes again whenever the
        // manager calls it.
        onRefreshMessages()
    }
}
