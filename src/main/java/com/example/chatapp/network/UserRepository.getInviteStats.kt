package com.example.chatapp.network

import com.example.chatapp.network.dto.InvitationStatsDTO

/**
 * 获取邀请统计
 */
suspend fun UserRepository.getInviteStats(): Result<InvitationStatsDTO> {
    return try {
        val response = api.getInviteStats()
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                // Without data, error is preferred over message.
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            // For non-2xx replies the error body is parsed, with a generic text if it is absent or
            // yields nothing.
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
