/*
 * Clears a chat's cached message flow and its on-screen list when a signal string matches that
 * chat's id.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.flow.FlowCollector

internal class ChatDetailScreen17Collector(
    private val chat: Chat,
    private val messages: MutableState<List<Message>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids for other chats are ignored, and nothing changes.
        if (value == chat.id) {
            MessagePollingService.clearChatMessageFlow(chat.id)
            messages.value = emptyList()
        }
    }
}
