package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listMessages(chatId: String): Result<List<ChatMessageDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listMessages(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                val list = body?.data
                if (list != null) {
                    Result.Success(list)
                } else {
                    // The message order matches the other list calls: error field, then message,
                    // then the fallback text.
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                // errorBody() can be null on a non-2xx reply, and the fallback covers that and a
                // null parse result.
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
