/*
 * Asks the repository to clear a friend's blacklist flag and reports the outcome in a short toast.
 * On error it writes the caller-supplied previous value back into the switch state, undoing a
 * toggle the UI already showed.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

suspend fun removeFromBlacklist(
    friend: User,
    context: Context,
    old: Boolean,
    isBlacklist: MutableState<Boolean>
) {
    // Suspends until the request finishes, so this must run inside a coroutine.
    val result = UserRepository.setFriendBlacklist(friend.id, false)
    when (result) {
        is Result.Success -> {
            Toast.makeText(context, "已移出黑名单", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // Restore the previous switch state since the request failed
            isBlacklist.value = old
        }
    }
}
