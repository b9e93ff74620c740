/*
 * Deletes one message when invoked as a no-argument callback. It asks the server first, and only
 * on success removes the message from the polling flow and soft-deletes it locally, so a failed
 * request leaves both views untouched.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageHandler(
    private val scope: CoroutineScope,
    private val message: Message,
    private val chat: Chat,
    private val localRepo: LocalMessageRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // This runs inside the launched coroutine, so invoke returns at once and the toast
            // appears later.
            val result = UserRepository.deleteMessage(message.id)
            when (result) {
                is Result.Success -> {
                    MessagePollingService.removeMessageFromFlow(chat.id, message.id)
                    localRepo.softDeleteMessageById(message.id)
                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Every non-Success result lands here, and only a Result.Error supplies its
                    // own message text.
                    val errMsg = (result as? Result.Error)?.message ?: "删除失败"
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
