package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatConversationDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.listChats(): Result<List<ChatConversationDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listChats()
            // Non-2xx statuses go to the else branch.
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                // The error body is null when absent and can be read only once; a null from
                // parseError falls back to the fixed text.
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
