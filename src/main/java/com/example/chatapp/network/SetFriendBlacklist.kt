package com.example.chatapp.network

import com.example.chatapp.network.dto.SetFriendBlacklistReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.setFriendBlacklist(friendId: String, isBlacklist: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setFriendBlacklist(SetFriendBlacklistReq(friendId, isBlacklist))
            if (response.isSuccessful) {
                val body = response.body()
                // Success needs both a 2xx status and body code 200; a missing body also counts as
                // failure.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                // On a non-2xx status, the parsed error body wins, otherwise the default message.
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
