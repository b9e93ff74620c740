package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.deletePost(postId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deletePost(postId)
        if (response.isSuccessful) {
            // Unlike the other deletes, any 2xx counts as success here; the body's code is never
            // checked.
            Result.Success(Unit)
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
