/*
 * Marks one message as burned in the local store, then reloads the group's message list. The
 * reload uses the shared list, loading, initial-load and keyboard states held by the screen.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

/** 将 burned 标记为已阅后重新加载消息列表 */
internal class MarkBurnedAndReload(
    private val localRepo: LocalMessageRepository,
    private val message: Message,
    private val scope: CoroutineScope,
    private val group: GroupChat,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // This must run before the reload, so the list is rebuilt only after the burned flag has
        // been stored for this message id.
        localRepo.updateLocalBurned(message.id, true)
        loadMessages(scope, localRepo, group, listState, isInitialLoad,
            isLoading, messages, suppressKeyboardHide)
    }
}
