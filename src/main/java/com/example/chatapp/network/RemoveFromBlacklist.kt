package com.example.chatapp.network

/** 从黑名单中移除用户 */
suspend fun UserRepository.removeFromBlacklist(blackUserId: String): Result<Unit> {
        return try {
            val response = UserRepository.api.removeBlacklist(blackUserId)
            if (response.isSuccessful) {
                val body = response.body()
                // Success needs body code 200; otherwise the server's error, then message, then
                // the fallback text is reported.
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "移出黑名单失败")
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "移出黑名单失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
