package com.example.chatapp.network

import com.example.chatapp.network.dto.RecallMessageResponse

suspend fun UserRepository.recallMessage(messageId: String): Result<RecallMessageResponse> {
    return try {
        val resp = api.recallMessage(messageId)
        if (resp.isSuccessful) {
            // Unlike pinning, the body's code is not checked; absent data falls back to a default
            // RecallMessageResponse.
            Result.Success(resp.body()?.data ?: RecallMessageResponse())
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "撤回失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
