package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageListResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.listChatMessages(): Result<ChatMessageListResponse> = withContext(Dispatchers.IO) {
    try {
        val response = UserRepository.api.listChatMessages()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            // Tries error, then message, then the fixed text, so a null body still gives a
            // message.
            if (data != null) Result.Success(data)
            else Result.Error(body?.error ?: body?.message ?: "获取失败")
        } else {
            val errBody = response.errorBody()?.string()
            Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
        }
    } catch (e: Exception) {
        // Exceptions are returned as Result.Error instead of being thrown.
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
