/*
 * Handles a tap on a join request. An unread request is marked read on the server in the
 * background and at once in the local list, then its data goes to onViewJoinRequest as JSON. The
 * server call's result is ignored, so the list shows the request read even if that call fails.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinRequestClick(
    private val item: NewFriendItem,
    private val scope: CoroutineScope,
    private val onRequestProcessed: () -> Unit,
    private val onViewJoinRequest: (String) -> Unit,
    private val itemsState: MutableState<List<NewFriendItem>>
) : Function0<Unit> {
    override fun invoke(): Unit {
        val request = (item as NewFriendItem.JoinRequest).data
        if (!request.is_read) {
            // Launched without waiting, so the local update below runs before the server answers.
            scope.launch {
                markJoinRequestReadAction(item)
            }
            // Mark the request as read locally without waiting for the server
            itemsState.value = itemsState.value.map {
                // Matches on both id and subtype, so only the JoinRequest entry is copied, and
                // copy keeps all its other fields.
                if (it.id == item.id && it is NewFriendItem.JoinRequest) {
                    it.copy(data = it.data.copy(is_read = true))
                } else {
                    it
                }
            }
            // Runs only for unread requests, after the list update.
            onRequestProcessed()
        }
        // Uses the captured item rather than the updated entry, so for an unread request the JSON
        // still has is_read false.
        val json = Gson().toJson((item as NewFriendItem.JoinRequest).data)
        onViewJoinRequest(json)
    }
}
