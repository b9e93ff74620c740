package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteChat(chatId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteChat(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                // HTTP success alone isn't enough: the body's code must be 200, and a missing body
                // counts as failure too.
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
