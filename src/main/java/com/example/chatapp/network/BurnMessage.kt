package com.example.chatapp.network

internal suspend fun UserRepository.burnMessage(messageId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.burnMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            // A null body or any code other than 200 counts as failure despite the 2xx status.
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "销毁失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "销毁失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
