package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deleteGroupInvitation(invitationId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupInvitation(invitationId)
        if (response.isSuccessful) {
            val body = response.body()
            // Success requires both a 2xx status and body code 200; a missing body counts as
            // failure.
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                // Body error wins over message.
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
