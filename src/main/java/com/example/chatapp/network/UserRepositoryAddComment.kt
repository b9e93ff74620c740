package com.example.chatapp.network

import com.example.chatapp.network.dto.AddCommentReq
import com.example.chatapp.network.dto.PostCommentDTO

suspend fun UserRepository.addComment(postId: String, content: String): Result<PostCommentDTO> {
    return try {
        val res = api.addComment(postId, AddCommentReq(content))
        if (res.isSuccessful) {
            val b = res.body()
            val data = b?.data
            // Success depends only on a non-null data payload. The envelope code is not checked
            // here, unlike the other calls.
            if (data != null) {
                Result.Success(data, b.message)
            } else {
                Result.Error(b?.error ?: b?.message ?: "评论失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "评论失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
