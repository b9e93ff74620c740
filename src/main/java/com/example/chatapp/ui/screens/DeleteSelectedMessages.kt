package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes every selected message on the server, then clears them from the polling flow, the local
 * cache and the visible list. It runs as a suspend block with a CoroutineScope receiver.
 */
private class DeleteSelectedMessages(
    private val localRepo: LocalMessageRepository,
    private val context: Context,
    private val selectedMessages: MutableState<Set<String>>,
    private val chat: Chat,
    private val messages: MutableState<List<Message>>,
    private val isMultiSelectMode: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var allSuccess = true
        for (msgId in selectedMessages.value) {
            val result = UserRepository.deleteMessage(msgId)
            // Stops at the first non-success result. The remaining ids are not sent, and no local
            // state changes.
            if (result !is Result.Success) { allSuccess = false; break }
        }
        if (allSuccess) {
            for (msgId in selectedMessages.value) MessagePollingService.removeMessageFromFlow(chat.id, msgId)
            localRepo.softDeleteMessagesByIds(selectedMessages.value.toList())
            // This filter must run before the selection is cleared below. In the reverse order
            // nothing would be removed.
            messages.value = messages.value.filter { !selectedMessages.value.contains(it.id) }
            selectedMessages.value = emptySet()
            isMultiSelectMode.value = false
            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
