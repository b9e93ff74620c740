package com.example.chatapp.network

/** 移除群成员 */
suspend fun UserRepository.removeGroupMember(groupId: String, userId: String): Result<Unit> {
        return try {
            val response = UserRepository.api.removeGroupMember(groupId, userId)
            if (response.isSuccessful) {
                val body = response.body()
                // Both the HTTP status and body code 200 must hold; either failing yields an error
                // with the same fallback text.
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "移除失败")
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "移除失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
