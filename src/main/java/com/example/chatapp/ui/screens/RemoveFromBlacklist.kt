/*
 * Asks the server to clear a friend's blacklist flag, then reports the result with a toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

internal suspend fun removeFromBlacklist(

    friend: User,

    context: Context,

    blacklistState: androidx.compose.runtime.MutableState<Boolean>

) {

    // The shared state is cleared only on success, so after an error the button still shows the
    // blacklisted label.
    when (val r = UserRepository.setFriendBlacklist(friend.id, false)) {

        is Result.Success -> {

            blacklistState.value = false

            Toast.makeText(context, "已移出黑名单", Toast.LENGTH_SHORT).show()

        }

        is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()

    }

}
