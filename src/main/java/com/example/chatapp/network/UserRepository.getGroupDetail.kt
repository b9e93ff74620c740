package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupDetailDTO

/**
 * 获取群详情
 */
suspend fun UserRepository.getGroupDetail(groupId: String): Result<GroupDetailDTO> {
    return try {
        val response = api.getGroupDetail(groupId)
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                // A 2xx reply with no data counts as failure. The server's error field wins over
                // message, and both fall back to a generic text.
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        // Exceptions thrown by the call or body parsing are returned as Result.Error, not
        // rethrown.
        Result.Error(handleNetworkError(e))
    }
}
