package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 标记群聊阅后即焚消息已读 */
suspend fun UserRepository.markGroupBurnMessageViewed(messageId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupBurnMessageViewed(messageId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200)
                    Result.Success(Unit)
                else
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
