/*
 * Retries a failed media upload from the message's local file, picking the video or image upload
 * manager by message type. Only the image path reloads the message list afterwards, using the
 * screen's shared list, loading and keyboard state. The video retry is handed off without a
 * completion callback here. A missing local file ends in a toast with no upload.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RetryUploadHandler(
    private val context: Context,
    private val chat: Chat,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // For a retry, the message content is read as a local file path rather than a remote
        // address.
        val localFile = File(msg.content)
        if (localFile.exists()) {
            // Every type other than VIDEO goes to the image uploader.
            if (msg.type == MessageType.VIDEO) {
                // Retries with duration 0, keeping the thumbnail made for the first attempt.
                VideoUploadManager.getInstance().retryVideoUpload(
                    context = context,
                    localMsgId = msg.id,
                    videoFile = localFile,
                    thumbnailPath = msg.localThumbnailPath.ifEmpty { null },
                    durationSeconds = 0,
                    chatId = chat.id,
                    isGroup = false
                )
            } else {
                // Both retries pass isGroup = false. On success, the list is reloaded with
                // scrollToBottom set so the retried image shows at the end.
                ImageUploadManager.getInstance().retryImageUpload(
                    context = context,
                    localMsgId = msg.id,
                    imageFile = localFile,
                    chatId = chat.id,
                    isGroup = false,
                    isBurnAfterRead = msg.isBurnAfterRead,
                    onSuccess = {
                        loadMessages(
                            scope = scope,
                            chat = chat,
                            localRepo = localRepo,
                            listState = listState,
                            isInitialLoad = isInitialLoad,
                            isLoading = isLoading,
                            messages = messages,
                            suppressKeyboardHide = suppressKeyboardHide,
                            scrollToBottom = true
                        )
                    }
                )
            }
        } else {
            // Nothing is retried in this case, and the message is left as it was.
            Toast.makeText(context, "本地文件已丢失", Toast.LENGTH_SHORT).show()
        }
    }
}
