/*
 * Reacts to emitted chat ids by clearing this group's messages, both in the polling service flow
 * and in the screen's message list state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.flow.FlowCollector

internal class ChatClearCollector(
    private val group: GroupChat,
    private val messages : MutableState<List<Message>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids for any other group are ignored.
        if (value == group.id) {
            MessagePollingService.clearChatMessageFlow(group.id)
            messages.value = emptyList()
        }
    }
}
