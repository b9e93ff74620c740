package com.example.chatapp.network

/**
 * Never throws: HTTP failures, non-200 body codes and exceptions all come back as Result.Error.
 */
internal suspend fun UserRepository.approveGroupJoinRequest(requestId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.approveGroupJoinRequest(requestId)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx status alone is not success; the body must also carry code 200.
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "操作失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
