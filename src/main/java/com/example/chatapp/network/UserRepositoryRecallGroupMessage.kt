package com.example.chatapp.network

import com.example.chatapp.network.dto.RecallMessageResponse

suspend fun UserRepository.recallGroupMessage(messageId: String): Result<RecallMessageResponse> {
    return try {
        val resp = api.recallGroupMessage(messageId)
        if (resp.isSuccessful) {
            // Any 2xx succeeds; missing body or data becomes a default RecallMessageResponse, not
            // an error.
            Result.Success(resp.body()?.data ?: RecallMessageResponse())
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "撤回失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
