/*
 * Collects a chat's message entities, maps them to domain messages and publishes them. It scrolls
 * to the newest message when the list was following.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.toDomain
import com.example.chatapp.service.MessagePollingService

internal suspend fun observeChatMessages(
    chat: Chat,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isAtBottom: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    MessagePollingService.getChatMessagesFlow(chat.id).collect { entities ->
        val domainMessages = entities.map { it.toDomain() }
        // Follow new messages only on the first load or when the list was already at the bottom.
        val wasAtBottom = isInitialLoad.value || isAtBottom.value
        messages.value = domainMessages
        // This is cleared after the first emission, so later updates scroll only when isAtBottom
        // is true.
        isInitialLoad.value = false
        if (wasAtBottom && messages.value.isNotEmpty()) {
            // This scrolls to the last index. For example, with 20 messages it scrolls to 19, and
            // the isNotEmpty check avoids -1.
            listState.scrollToItem(messages.value.size - 1)
        }
    }
}
