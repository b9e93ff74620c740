/*
 * Deletes one group message on the server in a coroutine launched in the given scope. On success
 * it removes the message from the polling service's flow for the group, soft-deletes it locally
 * and shows a confirmation toast. Any other result shows a failure toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupMessageDeleteLauncher(
    private val scope: CoroutineScope,
    private val message: Message,
    private val group: GroupChat,
    private val localRepo: LocalMessageRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            when (val result = UserRepository.deleteGroupMessage(message.id)) {
                is Result.Success -> {
                    MessagePollingService.removeMessageFromFlow(group.id, message.id)
                    localRepo.softDeleteMessageById(message.id)
                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // A result that is not an Error, or an Error with a null message, falls back
                    // to the fixed failure text.
                    Toast.makeText(context, (result as? Result.Error)?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
