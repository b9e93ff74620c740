package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal class ClearChatAction(
val context: Context,
val friend: User,
var chatId: MutableState<String>
) {
    suspend fun run() {
        val localRepo = LocalMessageRepository.getInstance(context)
        // A cached chat id is preferred. Otherwise the server is asked, and any failure there
        // yields an empty id.
        val chatId = if (this.chatId.value.isNotEmpty()) {
            this.chatId.value
        } else {
            val result = UserRepository.getOrCreateChat(friend.id)
            if (result is Result.Success) result.data else ""
        }

        // An empty id, from no cached chat or a failed lookup, takes the local-only branch below.
        if (chatId.isNotEmpty()) {
            val result = UserRepository.clearChatMessages(chatId)
            // Local messages are deleted only after the server clear succeeds, so a failure leaves
            // local history in place.
            if (result is Result.Success) {
                localRepo.deleteMessagesByChatId(chatId)
                Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
            } else {
                // Any non-Error failure falls back to the default message.
                val err = result as? Result.Error
                Toast.makeText(context, err?.message ?: "清空失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            // No chat on the server: only drop the local conversation
            localRepo.deleteChatByTargetId(friend.id)
            Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
        }
    }
}
