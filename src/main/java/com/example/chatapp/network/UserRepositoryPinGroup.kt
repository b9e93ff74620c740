package com.example.chatapp.network

suspend fun UserRepository.pinGroup(groupId: String, pinned: Boolean): Result<Unit> {
    return try {
        val resp = api.pinGroup(groupId, pinned)
        if (resp.isSuccessful) {
            val body = resp.body()
            // Success needs a 2xx status plus a body reporting code 200; otherwise error, then
            // message, is shown.
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
