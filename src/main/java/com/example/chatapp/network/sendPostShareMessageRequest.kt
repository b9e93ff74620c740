package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.SendMessageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This is the chat counterpart of the group post share: same "post_share" type, burn-after-read
 * off, and postContent repeated as reply content.
 */
suspend fun UserRepository.sendPostShareMessage(
    chatId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
    try {
        // The shared post is carried in the reply fields: id, content and author avatar
        val response = api.sendMessage(
            SendMessageRequest(
                chatId,
                postContent,
                "post_share",
                false,
                postId,
                postContent,
                postAuthorAvatar
            )
        )
        // A 2xx reply without data is still a failure, so Success always carries non-null data.
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "发送失败")
            }
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
