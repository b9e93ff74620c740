/*
 * Asks the server to dissolve a group, then, only on success, deletes its local messages, group
 * record and chat state before a confirmation toast and onBack.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun dissolveGroupChat(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onBack: () -> Unit
) {
    val result = UserRepository.dissolveGroupChat(groupId)
    when (result) {
        is Result.Success -> {
            localRepo.deleteMessagesByChatId(groupId)
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // Returning here keeps local data and the screen in place when the server call fails.
            return
        }
    }
    localRepo.deleteGroupChat(groupId)
    localRepo.markChatCleared(groupId)
    Toast.makeText(context, "已退出群聊", Toast.LENGTH_SHORT).show()
    onBack()
}
