package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deleteGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupChat(groupId)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx status is not enough: success needs body code 200, and a null body fails this
            // check.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                // Prefers error, then message.
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
