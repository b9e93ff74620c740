package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.dissolveGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.dissolveGroupChat(groupId)
        if (response.isSuccessful) {
            val body = response.body()
            // Success needs both a 2xx status and body code 200; a null body counts as failure.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "解散失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "解散失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        // Exceptions are returned as Error, never rethrown.
        Result.Error(handleNetworkError(e))
    }
}
