package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupInvitationDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.listGroupInvitations(): Result<List<GroupInvitationDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupInvitations()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // The error text prefers the body's error field over message, ending at the fixed
                // fallback.
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                // parseError may receive null when no error body exists.
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
