package com.example.chatapp.network

import com.example.chatapp.network.dto.BlacklistUserDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The IO dispatcher keeps the blocking request and body read off the caller's thread.
 */
internal suspend fun UserRepository.listBlacklist(): Result<List<BlacklistUserDTO>> = withContext(Dispatchers.IO) {
    try {
        val response = UserRepository.api.listBlacklist()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            // Empty data is a success; only null data fails.
            if (data != null) Result.Success(data)
            else Result.Error(body?.error ?: body?.message ?: "获取失败")
        } else {
            val errBody = response.errorBody()?.string()
            Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
