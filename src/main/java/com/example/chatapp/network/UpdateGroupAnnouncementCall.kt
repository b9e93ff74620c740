package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 修改群公告 */
suspend fun UserRepository.updateGroupAnnouncement(groupId: String, announcement: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupAnnouncement(groupId, mapOf("announcement" to announcement))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 200) {
                    // Unlike most calls here, success also carries the server's message for the
                    // caller.
                    Result.Success(Unit, body.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                // Error body text is parsed first; the fixed text covers an empty or unparseable
                // body.
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
