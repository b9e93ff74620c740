/*
 * Deletes a group invitation through UserRepository; on success it drops the entry from the shown
 * list and runs onRequestProcessed, and on error it shows a short toast and changes nothing.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun deleteGroupInvitationAction(
    item: NewFriendItem,
    onRequestProcessed: () -> Unit,
    context: Context,
    itemsState: MutableState<List<NewFriendItem>>
) {
    // The item must be a NewFriendItem.Group, or this cast throws ClassCastException.
    val groupData = (item as NewFriendItem.Group).data
    when (val result = UserRepository.deleteGroupInvitation(groupData.id)) {
        is Result.Success -> {
            // Removes every entry with this id, whatever its subtype.
            itemsState.value = itemsState.value.filter { it.id != item.id }
            onRequestProcessed()
        }
        is Result.Error -> {
            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
