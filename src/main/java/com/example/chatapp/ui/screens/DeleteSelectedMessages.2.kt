/*
 * Deletes the selected messages on the server one at a time. Only when every call succeeds does it
 * update the polling flow, soft-delete them locally, drop them from the shown list and leave
 * multi-select mode.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService

suspend fun deleteSelectedMessages(
    localRepo: LocalMessageRepository,
    context: Context,
    selectedMessages: MutableState<Set<String>>,
    group: GroupChat,
    messages: MutableState<List<Message>>,
    isMultiSelectMode: MutableState<Boolean>
) {
    var allSuccess = true
    for (messageId in selectedMessages.value) {
        val result = UserRepository.deleteGroupMessage(messageId)
        // The first non-success result ends the loop, so later ids are not sent and no local state
        // changes.
        if (result !is Result.Success) {
            allSuccess = false
            break
        }
    }
    if (!allSuccess) {
        Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
        return
    }
    selectedMessages.value.forEach { MessagePollingService.removeMessageFromFlow(group.id, it) }
    localRepo.softDeleteMessagesByIds(selectedMessages.value.toList())
    // This must run before the selection is cleared on the next line, because the filter reads the
    // selected ids.
    messages.value = messages.value.filter { it.id !in selectedMessages.value }
    selectedMessages.value = emptySet()
    isMultiSelectMode.value = false
    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
}
