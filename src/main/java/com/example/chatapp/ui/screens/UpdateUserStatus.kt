/*
 * Pushes one user's new status into local storage, the friend map and each chat whose user
 * matches, so screens reading either state recompose.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend

suspend fun updateUserStatus(
    userId: String,
    status: String,
    localRepo: LocalMessageRepository,
    friendMap: MutableState<Map<String, LocalFriend>>,
    chats: MutableState<List<Chat>>
) {
    // An unknown user returns early, so neither storage nor the chat list changes.
    val existingFriend = friendMap.value[userId] ?: return

    // 更新状态
    val updatedFriend = existingFriend.copy(status = status)
    localRepo.updateFriendStatus(userId, status)

    // 更新 friendMap
    friendMap.value = friendMap.value + (userId to updatedFriend)

    // 更新 chats 列表
    val updatedChats = chats.value.map { chat ->
        if (chat.user.id == userId) {
            chat.copy(user = chat.user.copy(status = status))
        } else {
            chat
        }
    }
    // Assigning a new list, as with the map above, lets Compose observe the change.
    chats.value = updatedChats
}
