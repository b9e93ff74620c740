/*
 * Marks one message as burned in the local store, then reloads the chat's messages into the
 * caller's state holders.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

private suspend fun burnMessageAndReload(
    localRepo: LocalMessageRepository,
    message: Message,
    chat: Chat,
    scope: CoroutineScope,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>
) {
    // This runs before the reload, so the reload gets a repository that already holds the burned
    // flag.
    localRepo.updateLocalBurned(message.id, true)
    loadMessages(scope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
}
