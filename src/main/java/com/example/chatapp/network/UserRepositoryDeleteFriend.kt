package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteFriend(friendId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteFriend(friendId)
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply still fails unless the body's code is 200; a null body fails too,
                // falling back to fixed text.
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
