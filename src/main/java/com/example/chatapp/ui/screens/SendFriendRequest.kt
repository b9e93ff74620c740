/*
 * Sends a friend request whose greeting embeds the current session name, then toasts the server's
 * reply text and updates shared Compose state to match. A reply reporting a direct add marks the
 * user as a friend and fetches the chat ID; any other success moves the add button to its
 * already-applied state.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository

internal suspend fun sendFriendRequest(
    friend: User,
    source: String,
    context: Context,
    isFriendLocal: androidx.compose.runtime.MutableState<Boolean>,
    chatId: androidx.compose.runtime.MutableState<String>,
    addFriendState: androidx.compose.runtime.MutableState<AddFriendButtonState>,
    sending: androidx.compose.runtime.MutableState<Boolean>
) {
    when (val r = UserRepository.sendFriendRequest(friend.id, "你好，我是${SessionManager.name}", source)) {
        is Result.Success -> {
            val msg = r.data
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            // The branch is chosen by matching the reply wording, not by a status field.
            if (msg.contains("已添加为好友")) {
                isFriendLocal.value = true
                // A failed chat lookup is silently ignored, leaving chatId unchanged while the
                // friend flag stays true.
                when (val chatRes = UserRepository.getOrCreateChat(friend.id)) {
                    is Result.Success -> chatId.value = chatRes.data
                    else -> { }
                }
            } else {
                addFriendState.value = AddFriendButtonState.AlreadyApplied
            }
            // The sending flag is reset on every outcome, so the button becomes usable again after
            // each attempt.
            sending.value = false
        }
        is Result.Error -> {
            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
            sending.value = false
        }
    }

}
