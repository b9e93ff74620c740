/*
 * Mirrors one group's polling flow into the screen's message list, sorting each emission by send
 * time. It auto-scrolls to the last item on first load or when the user was at the bottom.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.toDomain
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun observeChatMessages(
    group: GroupChat,
    scope: CoroutineScope,
    isInitialLoad: MutableState<Boolean>,
    isAtBottom:MutableState<Boolean>,
    messages:MutableState<List<Message>>,
    listState: LazyListState,
    suppressKeyboardHide: MutableState<Boolean>
) {
    MessagePollingService.getChatMessagesFlow(group.id).collect { entities ->
        val newList = entities.map { it.toDomain() }.sortedBy { it.sendTime }
        // Captured before the list is replaced, so the scroll decision reflects the state before
        // this emission.
        val shouldScrollToBottom = isInitialLoad.value || isAtBottom.value
        messages.value = newList
        isInitialLoad.value = false
        if (shouldScrollToBottom && messages.value.isNotEmpty()) {
            scope.launch {
                // Keyboard hiding is suppressed through the 50 ms wait, the scroll animation and a
                // 350 ms settle, then re-enabled.
                suppressKeyboardHide.value = true
                delay(50)
                listState.animateScrollToItem(messages.value.size - 1)
                delay(350)
                suppressKeyboardHide.value = false
            }
        }
    }
}
