/*
 * Sets a friend chat's mute flag on the server, then mirrors it into the local message store and
 * the shared UI state.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/** 免打扰：会话 ID 未知时先获取，再同步设置服务端与本地的免打扰状态。 */
internal suspend fun applyMuteChange(
    friend: User,
    target: Boolean,
    context: Context,
    chatId: androidx.compose.runtime.MutableState<String>,
    isMuted: androidx.compose.runtime.MutableState<Boolean>
) {
    // An empty string marks an unknown chat ID. A successful lookup is cached in the shared state,
    // so later calls skip this request.
    if (chatId.value.isEmpty()) {
        when (val chatResult = UserRepository.getOrCreateChat(friend.id)) {
            is Result.Success -> chatId.value = chatResult.data
            else -> { }
        }
    }
    // This is rechecked rather than handled with else: if the lookup failed, the ID is still empty
    // and the function returns with no toast.
    if (chatId.value.isNotEmpty()) {
        when (val r = UserRepository.setChatMute(chatId.value, target)) {
            is Result.Success -> {
                isMuted.value = target
                // The local store is written only after the server accepts the change, using the
                // same cached chat ID.
                LocalMessageRepository.getInstance(context).updateChatMute(chatId.value, target)
                Toast.makeText(
                    context,
                    if (target) "已开启消息免打扰" else "已关闭消息免打扰",
                    Toast.LENGTH_SHORT
                ).show()
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }

}
