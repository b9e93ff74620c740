package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupConversationDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listGroups(): Result<List<GroupConversationDTO>> {
    // This switches to Dispatchers.IO so the network call runs off the caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroups()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // Success needs both a 2xx status and non-null data, so an empty list still
                // succeeds.
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
