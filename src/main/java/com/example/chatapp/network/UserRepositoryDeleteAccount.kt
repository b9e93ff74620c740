package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteAccount(): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteAccount()
            if (response.isSuccessful) {
                // The local session is cleared only after the server confirms; a failed request or
                // exception leaves it intact.
                SessionManager.clear()
                Result.Success(Unit)
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "注销账号失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
