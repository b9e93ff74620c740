package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateSettings(updates: Map<String, Any>): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // The map is passed to the API as given, so an empty map is still sent.
            val response = api.updateSettings(updates)
            if (response.isSuccessful) {
                val body = response.body()
                // Success requires body code 200. A null body makes this false.
                val success = body?.code == 200
                if (success) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
