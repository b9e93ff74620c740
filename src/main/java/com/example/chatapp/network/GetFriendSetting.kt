package com.example.chatapp.network

import com.example.chatapp.network.dto.FriendSettingDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.getFriendSetting(friendId: String): Result<FriendSettingDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getFriendSetting(friendId)
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                // A 2xx reply whose data is null, as with a missing body, is reported as an Error,
                // not an empty setting.
                if (data != null) Result.Success(data) else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "获取失败"
                        else -> "获取失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            // Exceptions are turned into a message by handleNetworkError rather than thrown.
            Result.Error(handleNetworkError(e))
        }
    }
}
