package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清空账号下所有聊天数据
 */
suspend fun UserRepository.clearAllChatData(): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearAllChatData()
            if (response.isSuccessful) {
                val body = response.body()
                // HTTP success alone is not enough: the body code must be exactly 200, so a null
                // body also yields an error.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清理失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清理失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
