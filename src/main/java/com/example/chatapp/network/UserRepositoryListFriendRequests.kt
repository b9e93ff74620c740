package com.example.chatapp.network

import com.example.chatapp.network.dto.FriendRequestDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO; the caller's context resumes when withContext returns.
 */
internal suspend fun UserRepository.listFriendRequests(): Result<List<FriendRequestDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listFriendRequests()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // Null data is an error; an empty list is a success.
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
