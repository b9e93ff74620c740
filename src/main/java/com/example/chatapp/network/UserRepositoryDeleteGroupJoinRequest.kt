package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deleteGroupJoinRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupJoinRequest(requestId)
        if (response.isSuccessful) {
            val body = response.body()
            // Both the HTTP status and the body's own code must signal success; a null body fails.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        // Exceptions become Error, never rethrown.
        Result.Error(handleNetworkError(e))
    }
}
