package com.example.chatapp.network

suspend fun UserRepository.pinChat(chatId: String, pinned: Boolean): Result<Unit> {
    return try {
        val resp = api.pinChat(chatId, pinned)
        if (resp.isSuccessful) {
            val body = resp.body()
            // An HTTP 2xx is not enough on its own; the body must exist and report code 200.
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
