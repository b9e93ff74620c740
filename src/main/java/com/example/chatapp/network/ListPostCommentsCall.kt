/*
 * Requests one page of a post's comments and unwraps the nested list from the response data.
 */
package com.example.chatapp.network

import com.example.chatapp.network.dto.PostCommentDTO

internal class ListPostCommentsCall(
    private val postId: String,
    private val page: Int,
    private val pageSize: Int
) {
    suspend operator fun invoke(): Result<List<PostCommentDTO>> {
        return try {
            val response = UserRepository.api.listPostComments(postId, page, pageSize)
            if (response.isSuccessful) {
                val data = response.body()?.data
                val list = data?.list
                // A successful status with a missing body, data or list yields an empty list
                // rather than an error, so only HTTP failures and exceptions produce Error.
                if (list != null) {
                    Result.Success(list)
                } else {
                    Result.Success(emptyList())
                }
            } else {
                val msg = UserRepository.parseError(response.errorBody()?.string()) ?: "查询失败"
                Result.Error(msg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
