package com.example.chatapp.network

import com.example.chatapp.network.dto.CreatePostReq
import com.example.chatapp.network.dto.PostDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createPost(content: String, images: List<String>, location: String): Result<PostDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createPost(
                CreatePostReq(
                    content = content,
                    images = images,
                    location = location
                )
            )
            if (response.isSuccessful) {
                // Unlike createOrder, success also carries the server's message. A 2xx reply with
                // no data becomes an Error, its text from error, then message, then fixed text.
                response.body()?.data?.let { Result.Success(it, response.body()?.message) }
                    ?: Result.Error(response.body()?.error ?: response.body()?.message ?: "发布失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发布失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
