package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分享帖子
 */
suspend fun UserRepository.sharePost(postId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sharePost(postId)
            // Any 2xx status counts as shared; unlike the other calls, the body's code is never
            // checked.
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "分享失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
