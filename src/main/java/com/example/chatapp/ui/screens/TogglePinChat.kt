/*
 * Changes a friend chat's pinned flag through two chained server calls and reports every outcome
 * with a toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/** 先获取（或创建）与好友的会话，再设置该会话的置顶状态。 */
internal suspend fun applyPinChange(
    friend: User,
    target: Boolean,
    onPinChange: (Boolean) -> Unit,
    context: Context,
    isPinned: androidx.compose.runtime.MutableState<Boolean>
) {
    // No chat ID is cached here, so the lookup runs again on each pin change.
    val chatResult = UserRepository.getOrCreateChat(friend.id)
    when (chatResult) {
        is Result.Success -> {
            when (val r = UserRepository.pinChat(chatResult.data, target)) {
                is Result.Success -> {
                    // The local state and the callback change only after both calls succeed. On
                    // either error the toggle keeps its previous value and only the error message
                    // is shown.
                    isPinned.value = target
                    onPinChange(target)
                    Toast.makeText(
                        context,
                        if (target) "已置顶" else "已取消置顶",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
            }
        }
        is Result.Error -> Toast.makeText(context, chatResult.message, Toast.LENGTH_SHORT).show()
    }

}
