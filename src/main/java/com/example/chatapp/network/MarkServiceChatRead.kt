package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清零客服会话的未读数 */
suspend fun UserRepository.markServiceChatRead(): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markServiceChatRead()
            if (response.isSuccessful) Result.Success(Unit)
            else Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
