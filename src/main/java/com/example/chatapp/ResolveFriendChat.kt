/*
 * Fetches a friend's profile, gets the chat id for that friend and makes sure a matching local
 * chat record exists, reporting progress and errors through the caller's MutableState objects. The
 * chat request runs only when the profile request succeeded. Neither result is published until
 * both steps are finished. Observers see isLoading set to true first and back to false only after
 * userInfo and resolvedChatId are written. errorMsg holds the message from whichever step failed.
 */
package com.example.chatapp

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.UserDTO

/**
 * 解析好友聊天信息的挂起函数。
 * 1) 获取用户信息；2) 获取/创建聊天 ID；3) 确保本地会话存在。
 */
internal suspend fun resolveFriendChat(
    friendId: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    userInfo: MutableState<User?>,
    resolvedChatId: MutableState<String>
) {
    isLoading.value = true
    // Clearing the message first stops an earlier failure from showing after a retry succeeds.
    errorMsg.value = ""
    var built: User? = null
    var chatId = ""
    // On Error, built stays null, so the chat step is skipped and userInfo ends up null with an
    // empty chat id.
    when (val u = UserRepository.getUserById(friendId)) {
        is Result.Success<UserDTO> -> {
            val dto = u.data
            built = User(
                id = dto.id,
                name = dto.name,
                avatar = dto.avatar,
                status = dto.status,
                signature = dto.signature,
                age = dto.age,
                gender = dto.gender,
                phone = dto.phone,
                region = dto.region
            )
        }
        is Result.Error -> {
            errorMsg.value = "获取用户信息失败: ${u.message}"
        }
    }
    built?.let { user ->
        when (val c = UserRepository.getOrCreateChat(user.id)) {
            is Result.Success<String> -> {
                chatId = c.data
                val cid = chatId
                // An empty id from a successful call is still published as resolvedChatId, but no
                // local chat is stored for it.
                if (cid.isNotEmpty()) {
                    LocalMessageRepository.getInstance(context)
                        .ensureChatExists(
                            LocalChat(
                                chatId = cid,
                                targetId = user.id,
                                targetName = user.name,
                                targetAvatar = user.avatar,
                                "",
                                "",
                                0,
                                false
                            )
                        )
                }
            }
            is Result.Error -> {
                errorMsg.value = "创建会话失败: ${c.message}"
            }
        }
    }
    // If the chat request fails, userInfo is still set while resolvedChatId stays empty.
    userInfo.value = built
    resolvedChatId.value = chatId
    // If either repository call throws instead of returning Error, execution never reaches this
    // line and isLoading stays true.
    isLoading.value = false
}
