package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.SendGroupMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    suspend fun sendCardGroupMessage(groupId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<GroupMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // A card goes out with empty content and type "card". The shared user travels in
                // the three card fields.
                val response = api.sendGroupMessage(SendGroupMessageRequest(groupId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data is an error even on HTTP success.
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
