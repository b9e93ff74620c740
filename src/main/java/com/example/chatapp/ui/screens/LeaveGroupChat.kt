/*
 * Leaves a group chat. A server error shows a message and stops. On success, local messages and
 * the chat entry are deleted, the chat is marked cleared, and onBack runs.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * 退出群聊
 */
suspend fun leaveGroupChat(
    groupId: String,
    localRepo: LocalMessageRepository,
    context: Context,
    onBack: () -> Unit
) {
    when (val result = UserRepository.deleteGroupChat(groupId)) {
        is Result.Success -> {
            localRepo.deleteMessagesByChatId(groupId)
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // Returning here leaves local data untouched and the screen open when the server
            // refuses.
            return
        }
    }
    localRepo.deleteGroupChat(groupId)
    localRepo.markChatCleared(groupId)
    Toast.makeText(context, "已退出群聊", Toast.LENGTH_SHORT).show()
    onBack()
}
