package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupMessageDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.listGroupMessages(groupId: String): Result<List<GroupMessageDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupMessages(groupId)
            if (response.isSuccessful) {
                val body = response.body()
                val list = body?.data
                if (list != null) {
                    Result.Success(list)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                // A non-2xx reply reads the error body, which may be absent, and uses the fixed
                // text when nothing is parsed.
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            // Exceptions are returned as Result.Error and never propagate to the caller.
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}
