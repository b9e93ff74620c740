package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deleteMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx response still fails unless the body reports code 200; a missing body fails
            // too.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            // Falls back to fixed text when unparseable.
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
