package com.example.chatapp.network

suspend fun UserRepository.addGroupAdmin(groupId: String, targetId: String): Result<Unit> {
    return try {
        val res = api.addGroupAdmin(groupId, mapOf("target_id" to targetId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                // Uses the server's error field first, then its message, and the fixed fallback
                // text only when both are null.
                Result.Error(b?.error ?: b?.message ?: "添加失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "添加失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
