package com.example.chatapp.network

import com.example.chatapp.network.dto.AdminChatDTO

/**
 * 获取所有私聊列表（管理员）
 */
suspend fun UserRepository.adminListChats(): Result<List<AdminChatDTO>> {
    return try {
        val response = api.adminListChats()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            // Null data on a 2xx status is reported as an error, never as an empty list.
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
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
        // Any exception from the call becomes an error Result instead of propagating.
        Result.Error(handleNetworkError(e))
    }
}
