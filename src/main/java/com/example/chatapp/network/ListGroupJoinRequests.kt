package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupJoinRequestDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listGroupJoinRequests(groupId: String): Result<List<GroupJoinRequestDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupJoinRequests(groupId)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // A 2xx reply without data still counts as a failure; an empty list is a success.
                if (data != null) {
                    Result.Success(data)
                } else {
                    // The error message comes from the body's error field, then its message, then
                    // the fixed fallback text.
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
