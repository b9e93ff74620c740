package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 群未读 ────────────────

/**
 * 清零群的未读数。
 */
suspend fun UserRepository.markGroupRead(groupId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupRead(groupId)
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
