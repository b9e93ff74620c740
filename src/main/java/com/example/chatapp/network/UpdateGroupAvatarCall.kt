package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 修改群头像：body { "avatar": "url" } */
suspend fun UserRepository.updateGroupAvatar(groupId: String, avatar: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // The body carries only the avatar field; groupId is passed separately.
            val response = api.updateGroupAvatar(groupId, mapOf("avatar" to avatar))
            if (response.isSuccessful) {
                val body = response.body()
                // Checks the body's own code, since the server can report failure inside a 2xx
                // reply.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
