/*
 * Retries a failed group media upload, using the message content as the local file path. Videos go
 * to the video upload manager. Every other type goes to the image upload manager, whose completion
 * lambda reloads the group's messages using the list, loading and keyboard states held by this
 * callback. If the file is missing, a toast is shown instead of a retry.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class GroupFailedMessageRetry(
    private val context: Context,
    private val group: GroupChat,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // For a failed upload the content is read as a path, so a file that has been moved or
        // deleted cannot be sent again.
        val file = File(msg.content)
        if (file.exists()) {
            if (msg.type == MessageType.VIDEO) {
                // Unlike the image branch, this call passes no reload lambda.
                VideoUploadManager.getInstance().retryVideoUpload(context, msg.id, file, null, 0, group.id, true)
            } else {
                ImageUploadManager.getInstance().retryImageUpload(context, msg.id, file, group.id, true, msg.isBurnAfterRead) {
                    loadMessages(scope, localRepo, group, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide, true)
                }
            }
        } else {
            Toast.makeText(context, "本地文件已丢失", Toast.LENGTH_SHORT).show()
        }
    }
}
