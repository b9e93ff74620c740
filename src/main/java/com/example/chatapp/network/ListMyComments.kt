package com.example.chatapp.network

import com.example.chatapp.network.dto.MyCommentListResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listMyComments(page: Int, size: Int): Result<MyCommentListResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // page and size are passed through unchecked, and the whole page object is returned,
            // not just a list.
            val response = UserRepository.api.listMyComments(page, size)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    // A successful status with null data is reported as an error, using the body's
                    // own text when it has any.
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
