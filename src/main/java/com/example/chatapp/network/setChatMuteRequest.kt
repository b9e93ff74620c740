package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.setChatMute(
    chatId: String,
    isMuted: Boolean
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setChatMute(chatId, isMuted)
            if (response.isSuccessful) {
                val body = response.body()
                // Both a 2xx status and a body code of 200 are required. Failures fall back to the
                // fixed text.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "设置失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "设置失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
