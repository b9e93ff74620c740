/*
 * Completes a video retry whose send call succeeded. It swaps the local message for the server
 * one, reloads the list with auto-scroll, then marks the service chat read.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.chatapp.data.Message
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ServiceChatMessageDTO

class RetryVideoSuccessHandler(
    private val sendRes: Result<ServiceChatMessageDTO>,
    private val msg: Message,
    private val content: String,
    private val messages: SnapshotStateList<Message>,
    private val pendingUploadIds: SnapshotStateList<String>,
    private val context: Context,
    private val isLoadingState: MutableState<Boolean>,
    private val lastMessageIdState: MutableState<String?>
) {
    suspend operator fun invoke() {
        // sendRes must be a Result.Success, or this cast throws.
        val data = (sendRes as Result.Success).data
        // When data is null, no swap happens, but the reload and the read marking still run.
        if (data != null) {
            // A null server id falls back to the local id, and content is passed on as the video
            // url.
            replaceMessageWithServerMsg(
                messages = messages,
                pendingUploadIds = pendingUploadIds,
                localMsgId = msg.id,
                serverMsgId = data.id ?: msg.id,
                videoUrl = content
            )
        }

        fetchMessages(messages, context, isLoadingState, lastMessageIdState, enableAutoScroll = true)
        // A failure to mark the chat read is swallowed, so it never surfaces after the message was
        // already replaced and reloaded.
        try {
            UserRepository.markServiceChatRead()
        } catch (_: Exception) {
        }
    }
}
