package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 入群申请 ────────────────────────────────────────────────────────

/**
 * 标记入群申请已读
 */
suspend fun UserRepository.markGroupJoinRequestRead(requestId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupJoinRequestRead(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200)
                    Result.Success(Unit)
                else
                    Result.Error(body?.error ?: body?.message ?: "标记失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "标记失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
