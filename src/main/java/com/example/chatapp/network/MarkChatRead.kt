package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 阅读状态 ────────────────────────────────────────

/** 清零单聊会话的未读数 */
suspend fun UserRepository.markChatRead(chatId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markChatRead(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
