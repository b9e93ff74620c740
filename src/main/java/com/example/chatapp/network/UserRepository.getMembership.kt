package com.example.chatapp.network

import com.example.chatapp.network.dto.MembershipDTO

suspend fun UserRepository.getMembership(): Result<MembershipDTO> {
    return try {
        val response = api.getMembership()
        // Success needs both a 2xx status and non-null data in the body.
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
