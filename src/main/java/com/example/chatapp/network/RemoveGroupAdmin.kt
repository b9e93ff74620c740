package com.example.chatapp.network

/** 移除管理员 */
suspend fun UserRepository.removeGroupAdmin(groupId: String, targetId: String): Result<Unit> {
        return try {
            // The target is sent in a map keyed "target_id", separately from the group id.
            val response = UserRepository.api.removeGroupAdmin(
                groupId, mapOf("target_id" to targetId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                // A null body or any code other than 200 is an error.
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
