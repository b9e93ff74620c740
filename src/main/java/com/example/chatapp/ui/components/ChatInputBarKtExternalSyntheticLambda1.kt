/*
 * Wraps the arguments for an image pick in a function object. Invoking it with the chosen Uri
 * passes every captured value, plus that Uri, to onImageSelected and returns that result.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ChatInputBarKtExternalSyntheticLambda1(
    val scope: CoroutineScope,
    val isUploading: MutableState<Boolean>,
    val uploadManager: ImageUploadManager,
    val context: Context,
    val chatId: String,
    val isGroup: Boolean,
    val onRefreshMessages: () -> Unit
) : (Uri) -> Any? {
    override fun invoke(uri: Uri): Any? {
        return onImageSelected(scope, isUploading, uploadManager, context, chatId, isGroup, onRefreshMessages, uri)
    }
}
