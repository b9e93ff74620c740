package com.example.chatapp.network

import com.example.chatapp.network.dto.FriendDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UserRepository.listContacts(): Result<List<FriendDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listContacts()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // A successful status with a null body or null data still reports an error.
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            // Any Exception goes to handleNetworkError for its message.
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
