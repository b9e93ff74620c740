package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageRequest
import com.example.chatapp.network.dto.ServiceChatMessageDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    suspend fun sendChatMessage(content: String): Result<ServiceChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // Only the content is sent. The result comes back in the body's data field.
                val response = api.sendChatMessage(ChatMessageRequest(content))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data counts as failure despite an HTTP success.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                // Any exception in the try, including reading the error body, becomes
                // Result.Error.
                Result.Error(handleNetworkError(e))
            }
        }
    }

}
