package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.SendGroupMessageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the post as type "post_share" with burn-after-read off. postContent fills both the message
 * text and the reply content.
 */
suspend fun UserRepository.sendPostShareGroupMessage(
    targetGroupId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
    try {
        // The shared post is carried in the reply fields: id, content and author avatar
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                targetGroupId,
                postContent,
                "post_share",
                false,
                postId,
                postContent,
                postAuthorAvatar
            )
        )
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "发送失败")
            }
        } else {
            // Non-2xx replies use the parsed error body, or the fixed text if that yields null.
            Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
