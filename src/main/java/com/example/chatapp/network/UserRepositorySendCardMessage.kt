package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.SendMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    suspend fun sendCardMessage(chatId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<ChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // This builds the same card payload as the group version, keyed by chatId instead
                // of groupId.
                val response = api.sendMessage(SendMessageRequest(chatId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // A null data field fails even when the HTTP status succeeded.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    // Uses fixed text when parseError yields null.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

}
