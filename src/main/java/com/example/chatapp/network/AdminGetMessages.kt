package com.example.chatapp.network

import com.example.chatapp.network.dto.AdminMessageDTO

/**
 * 获取聊天记录（管理员）
 */
suspend fun UserRepository.adminGetMessages(chatID: String): Result<List<AdminMessageDTO>> {
    return try {
        val response = api.adminGetMessages(chatID)
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            // A 2xx status alone is not success; the body must also carry data.
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                // The message comes from the API error first, then the body message, then fixed
                // text.
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
