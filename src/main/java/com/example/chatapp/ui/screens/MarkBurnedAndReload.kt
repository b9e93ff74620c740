/*
 * Marks one message as burned in local storage, then reloads the chat's messages so the list is
 * rebuilt from the updated store.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

suspend fun markBurnedAndReload(
    localRepo: LocalMessageRepository,
    message: Message,
    scope: CoroutineScope,
    chat: Chat,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>
) {
    // The burned flag is written before the reload starts, so the reload reads the new state for
    // this message.
    localRepo.updateLocalBurned(message.id, true)
    // The UI state holders are handed on unchanged to loadMessages.
    loadMessages(scope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
}
