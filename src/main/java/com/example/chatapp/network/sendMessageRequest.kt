package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.SendMessageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.sendMessage(
    chatId: String,
    content: String,
    type: String,
    isBurnAfterRead: Boolean
): Result<ChatMessageDTO> {
    // Runs the request on the IO dispatcher, so callers may invoke this from the main thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendMessage(SendMessageRequest(chatId, content, type, isBurnAfterRead))
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // An HTTP 2xx with a null body or null data still counts as failure.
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
}
