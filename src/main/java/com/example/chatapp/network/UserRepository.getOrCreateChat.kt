package com.example.chatapp.network

import com.example.chatapp.network.dto.GetOrCreateChatReq

/**
 * 获取或创建聊天
 * - 返回 data.id 作为 chatId
 */
suspend fun UserRepository.getOrCreateChat(targetId: String): Result<String> {
    return try {
        val req = GetOrCreateChatReq(target_id = targetId)
        val response = api.getOrCreateChat(req)

        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            // An empty id is treated as failure because the id is returned as the chatId. Error is
            // preferred over message, with a generic fallback.
            if (data != null && data.id.isNotEmpty()) {
                Result.Success(data.id)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "操作失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
