package com.example.chatapp.network

internal suspend fun UserRepository.burnGroupMessage(messageId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.burnGroupMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx status without body code 200, including a null body, is treated as a failure.
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "销毁失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "销毁失败")
        }
    } catch (e: Exception) {
        // Exceptions are turned into Result.Error instead of propagating to the caller.
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
