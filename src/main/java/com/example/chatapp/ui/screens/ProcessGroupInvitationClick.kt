/*
 * A click handler that runs processGroupInvitation in the given coroutine scope with the same
 * item, callback, context and list state, returning before that call completes.
 */
package com.example.chatapp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProcessGroupInvitationClick(
    private val scope: CoroutineScope,
    private val item: NewFriendItem,
    private val onRequestProcessed: () -> Unit,
    private val context: Context,
    private val itemsState: MutableState<List<NewFriendItem>>
) : Function0<Unit> {
    override fun invoke(): Unit {
        scope.launch {
            processGroupInvitation(item, onRequestProcessed, context, itemsState)
        }
    }
}
