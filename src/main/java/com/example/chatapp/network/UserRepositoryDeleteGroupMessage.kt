package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deleteGroupMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            // Body code 200 is required on top of a 2xx status; a null body is treated as failure.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                // Error is preferred over message.
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
