package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.setGroupMute(groupId: String, isMuted: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setGroupMute(groupId, isMuted)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    // The error text falls back from error to message, then to the default.
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
