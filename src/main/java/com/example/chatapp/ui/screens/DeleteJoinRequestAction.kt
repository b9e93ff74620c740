/*
 * Deletes a group join request through UserRepository; on success it removes the entry from the
 * shown list and calls onRequestProcessed, and on error it shows a short toast and keeps the list.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun deleteJoinRequestAction(
    item: NewFriendItem,
    onRequestProcessed: () -> Unit,
    context: Context,
    itemsState: MutableState<List<NewFriendItem>>
) {
    // Only a NewFriendItem.JoinRequest is accepted; any other subtype throws ClassCastException.
    val requestData = (item as NewFriendItem.JoinRequest).data
    when (val result = UserRepository.deleteGroupJoinRequest(requestData.id)) {
        is Result.Success -> {
            // Filters by id alone, so entries of any subtype sharing that id also go.
            itemsState.value = itemsState.value.filter { it.id != item.id }
            onRequestProcessed()
        }
        is Result.Error -> {
            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
