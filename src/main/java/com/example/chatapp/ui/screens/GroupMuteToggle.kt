/*
 * Sets a group's do-not-disturb flag on the server. Only on success does it update the UI state
 * and the local chat record and show a confirmation. On error it shows only the server's message.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * 群免打扰切换
 */
suspend fun toggleGroupMute(
    groupId: String,
    target: Boolean,
    context: Context,
    isMuted: MutableState<Boolean>
) {
    when (val result = UserRepository.setGroupMute(groupId, target)) {
        is Result.Success -> {
            isMuted.value = target
            // This runs only in the success branch, so after a failed server call the UI state and
            // local data keep their old value.
            LocalMessageRepository.getInstance(context).updateGroupChatMute(groupId, target)
            Toast.makeText(context, if (target) "已开启消息免打扰" else "已关闭消息免打扰", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
