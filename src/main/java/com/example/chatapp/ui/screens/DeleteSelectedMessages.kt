/*
 * Bulk counterpart to single-message deletion that reports its outcome through toasts and the two
 * selection callbacks rather than a return value.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService

/**
 * Deletes every selected message on the server, then clears them from the polling flow (which
 * updates the visible list) and the local cache. Call it from a coroutine.
 */
internal suspend fun deleteSelectedMessages(
    localMessageRepo: LocalMessageRepository,
    context: Context,
    selectedMessages: Set<String>,
    chat: Chat,
    messages: List<Message>,
    onMultiSelectModeChange: (Boolean) -> Unit,
    onSelectedMessagesChange: (Set<String>) -> Unit
) {
    run {
        val localRepo = localMessageRepo
        var allSuccess = true
        // Sends one server delete per id in set iteration order and stops at the first non-success
        // result, so later ids are never requested.
        for (msgId in selectedMessages) {
            val result = UserRepository.deleteMessage(msgId)
            if (result !is Result.Success) { allSuccess = false; break }
        }
        // An empty selection skips the loop, keeps allSuccess true, and still shows the success
        // toast.
        if (allSuccess) {
            for (msgId in selectedMessages) MessagePollingService.removeMessageFromFlow(chat.id, msgId)
            localRepo.softDeleteMessagesByIds(selectedMessages.toList())
            // The selection is cleared before multi-select mode is turned off, and on failure both
            // stay as they were.
            onSelectedMessagesChange(emptySet())
            onMultiSelectModeChange(false)
            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
