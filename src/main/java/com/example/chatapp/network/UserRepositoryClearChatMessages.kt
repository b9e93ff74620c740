package com.example.chatapp.network

import com.example.chatapp.network.dto.ClearChatReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清空账号下指定聊天会话的所有消息
 */
suspend fun UserRepository.clearChatMessages(chatId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearChatMessages(ClearChatReq(chat_id = chatId))
            if (response.isSuccessful) {
                val body = response.body()
                // Only a body code of 200 counts as cleared; any other code or a missing body
                // becomes an error using error, then message, then the fallback.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清空失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清空失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
