/*
 * Fetches one page of posts by page and size and returns the whole PostListResponse, not just its
 * items; a missing data field on a success status, a failed status and a thrown exception each
 * become an Error with a message.
 */
package com.example.chatapp.network

import com.example.chatapp.network.dto.PostListResponse

internal class ListPostsCall(
    private val page: Int,
    private val size: Int
) {
    suspend operator fun invoke(): Result<PostListResponse> {
        return try {
            val response = UserRepository.api.listPosts(page, size)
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
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
