package com.example.chatapp.network

import com.example.chatapp.network.dto.PostListResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listMyPosts(page: Int, size: Int): Result<PostListResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // As in listMyComments, page and size go to the server as given.
            val response = UserRepository.api.listMyPosts(page, size)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            // Any Exception from the call or from reading the reply becomes Result.Error with text
            // from handleNetworkError.
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
