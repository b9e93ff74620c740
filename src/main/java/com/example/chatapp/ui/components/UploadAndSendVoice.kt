/*
 * Chains two network steps. The upload result decides whether the send runs at all, and the send
 * result goes to handleSendResult along with the refresh callback and the member-dialog state.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.UserRepository
import java.io.File

// Uploads the recorded file, then sends a voice message referencing the uploaded file.
internal suspend fun uploadAndSendVoice(
    file: File,
    duration: Int,
    isGroup: Boolean,
    sendVoiceMessage: suspend (chatId: String, fileId: String, duration: Int) -> com.example.chatapp.network.Result<*>,
    chatId: String,
    context: Context,
    onRefreshMessages: () -> Unit,
    showMemberDialog: MutableState<Boolean>
) {
    UserRepository.uploadVoice(file, duration, isGroup).let { uploadResult ->
        when (uploadResult) {
            is com.example.chatapp.network.Result.Success -> {
                // The success payload is cast to String and used as the file id; a payload that is
                // not a String throws ClassCastException.
                val fileId = uploadResult.data as String
                handleSendResult(
                    onRefreshMessages,
                    context,
                    showMemberDialog,
                    sendVoiceMessage(chatId, fileId, duration)
                )
            }
            is com.example.chatapp.network.Result.Error -> {
                // When the upload fails, only a toast with the error message is shown, with no
                // send attempt and no refresh callback.
                Toast.makeText(context, "上传失败: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
