package com.example.chatapp.network

import com.example.chatapp.network.dto.ForwardGroupMessageReq
import com.example.chatapp.network.dto.GroupMessageDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.forwardGroupMessage(messageId: String, toGroupId: String): Result<GroupMessageDTO> {
    // Runs on the IO dispatcher so the blocking call and the error-body read stay off the caller's
    // thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.forwardGroupMessage(ForwardGroupMessageReq(messageId, toGroupId))
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                // A 2xx reply without data is still a failure, and the server's error field wins
                // over message, then the fixed fallback.
                if (data != null) {
                    Result.Success(data)
                } else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "转发失败"
                        else -> "转发失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "转发失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
