/*
 * A click handler that launches deleteJoinRequestAction in the supplied scope, returning
 * immediately; the deletion and any toast happen when the coroutine runs.
 */
package com.example.chatapp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteJoinRequestClick(
    private val scope: CoroutineScope,
    private val item: NewFriendItem,
    private val onRequestProcessed: () -> Unit,
    private val context: Context,
    private val itemsState: MutableState<List<NewFriendItem>>
) : Function0<Unit> {
    override fun invoke(): Unit {
        scope.launch {
            deleteJoinRequestAction(item, onRequestProcessed, context, itemsState)
        }
    }
}
