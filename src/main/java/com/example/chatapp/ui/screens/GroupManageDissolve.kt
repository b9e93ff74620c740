/*
 * Dissolves a group on the server and, only on success, clears its local data, shows a toast and
 * calls onDismissGroup; on error it shows the returned message and leaves local data as it was.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun dissolveGroup(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onDismissGroup: () -> Unit
) {
    when (val result = UserRepository.dissolveGroupChat(groupId)) {
        is Result.Success -> {
            // Local deletion runs only after the server confirms, so a failed request does not
            // remove the group locally.
            localRepo.deleteMessagesByChatId(groupId)
            localRepo.deleteGroupChat(groupId)
            localRepo.markChatCleared(groupId)
            Toast.makeText(context, "群聊已解散", Toast.LENGTH_SHORT).show()
            onDismissGroup()
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
