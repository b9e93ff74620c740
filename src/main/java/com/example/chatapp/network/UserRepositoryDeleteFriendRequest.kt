package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteFriendRequest(requestId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteFriendRequest(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                // Same rule as deleteFriend: both a 2xx status and a body code of 200 are
                // required, and a missing body yields the fixed text.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "删除失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
