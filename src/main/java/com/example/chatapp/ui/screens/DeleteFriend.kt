/*
 * Deletes a friend on the server, and only if that succeeds, removes the local chat and the friend
 * record and then calls onDeleted. An error only shows a toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun deleteFriend(
    friend: User,
    context: Context,
    onDeleted: () -> Unit
) {
    when (val r = UserRepository.deleteFriend(friend.id)) {
        is Result.Success ->
            LocalMessageRepository(context)
                .run {
                    // Local data is removed only after the server confirms, so a failed request
                    // leaves the chat and the friend entry in place. onDeleted runs after both
                    // deletions.
                    deleteChatByTargetId(friend.id)
                    deleteFriend(friend.id)
                }.also { onDeleted() }
        is Result.Error ->
            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
}
