package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.getAdminStatus(): Result<UserRepository.AdminStatus> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getAdminStatus()
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) {
                    // A missing or non-Boolean is_online reads as offline, and a missing name gets
                    // the fallback label.
                    val isOnline = data["is_online"] as? Boolean ?: false
                    val adminName = data["admin_name"] as? String ?: "客服"
                    // JSON numbers arrive as Double
                    val adminId = (data["admin_id"] as? Double)?.toLong()
                    // An admin_id of 42.0 becomes 42L, and an absent or non-numeric id stays null.
                    Result.Success(UserRepository.AdminStatus(isOnline, adminName, adminId))
                } else {
                    // Only message is consulted here, not an error field.
                    Result.Error(apiResponse?.message ?: "获取失败")
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
