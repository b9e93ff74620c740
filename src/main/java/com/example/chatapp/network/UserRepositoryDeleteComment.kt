package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.deleteComment(commentId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteComment(commentId)
            // Only the HTTP status is checked here; the body is never read, unlike deleteChat and
            // deleteFriend.
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
