/*
 * Asks the server to blacklist a friend and shows a toast on success. On error it shows the
 * server's message and resets the switch state to the value passed in.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun blacklistFriend(
    friend: User,
    context: Context,
    old: Boolean,
    isBlacklist: MutableState<Boolean>
) = when (val r = UserRepository.setFriendBlacklist(friend.id, true)) {
    is Result.Success -> {
        Toast.makeText(context, "已加入黑名单", Toast.LENGTH_SHORT).show()
    }
    is Result.Error -> {
        Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        // Putting old back keeps the switch from showing a blacklist that the server refused.
        isBlacklist.value = old
    }
}
