package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thin accessors that read or write MutableState.value directly.
 */
fun getMessageList(state: androidx.compose.runtime.MutableState<List<Message>>): List<Message> = state.value
private fun getFlagOne(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getFlagTwo(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setFlagTwo(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getTypingUsers(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value
private fun getQuote(state: androidx.compose.runtime.MutableState<QuoteMessage?>): QuoteMessage? = state.value
fun getSelectedMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
private fun getEditingMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
fun getScrollIndex(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
private fun setScrollIndex(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }
private fun getContextMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
private fun getInputText(state: androidx.compose.runtime.MutableState<String>): String = state.value
fun getUploadProgress(state: androidx.compose.runtime.MutableState<Map<String, String>>): Map<String, String> = state.value
private fun getFlagThree(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setFlagThree(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getFlagFour(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setFlagFour(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getIsInitialLoad(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setIsInitialLoad(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSuppressKeyboardHide(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setSuppressKeyboardHide(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// ── Load or refresh messages ──────────────────────────────────────────────────
fun loadMessages(
    scope: CoroutineScope,
    repository: LocalMessageRepository,
    chat: GroupChat,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    scrollToBottom: Boolean = false
) {
    scope.launch {
        // Only the initial load shows the loading indicator; later refreshes update without it.
        if (getIsInitialLoad(isInitialLoad)) setIsLoading(isLoading, true)
        try {
            // This function never writes messages; the scroll below uses whatever list that state
            // holds.
            val dbMessages = repository.getMessagesByChatId(chat.id)
            // Seed the shared per-chat message flow with the cached messages.
            MessagePollingService.initChatMessageFlow(chat.id, dbMessages)
        } catch (e: Exception) { e.printStackTrace() }
        // Runs whether or not the load threw, because any exception is caught and printed above,
        // so the indicator is cleared either way.
        setIsLoading(isLoading, false)
        if (scrollToBottom && getMessageList(messages).isNotEmpty()) {
            // Keyboard hiding stays suppressed for the whole scroll and a further 350 ms, then is
            // released.
            setSuppressKeyboardHide(suppressKeyboardHide, true)
            // This pause comes before the scroll target is read, so the index reflects the list as
            // it stands once the pause ends.
            kotlinx.coroutines.delay(50)
            // Guarded by isNotEmpty above, so the target is the last index and never -1; with 20
            // messages it scrolls to index 19. The size is read after the pause, not before it.
            listState.animateScrollToItem(getMessageList(messages).size - 1)
            kotlinx.coroutines.delay(350)
            setSuppressKeyboardHide(suppressKeyboardHide, false)
        }
    }
}

// ── Optimistic send; the message type defaults to "text" ─────────────────────
fun optimisticGroupSend(
    repository: LocalMessageRepository,
    scope: CoroutineScope,
    fullMessages: MutableState<List<Message>>,
    content: String,
    localId: String,
    onResult: (Any?) -> Unit
): Result = optimisticGroupSend(repository, scope, fullMessages, content, localId, "text", onResult)
