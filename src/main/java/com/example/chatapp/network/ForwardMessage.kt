package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.ForwardMessageReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.forwardMessage(messageId: String, toChatId: String): Result<ChatMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.forwardMessage(ForwardMessageReq(messageId, toChatId))
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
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
                // The error body can be read only once, and when parseError gives null the fixed
                // fallback text is used.
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "转发失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout or lost connection, becomes an Error instead of
            // reaching the caller.
            Result.Error(handleNetworkError(e))
        }
    }
}
