package com.example.chatapp.network

import com.example.chatapp.network.dto.SyncGroupMessagesDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 同步群组消息
 */
suspend fun UserRepository.syncGroupMessages(afterTime: String): Result<SyncGroupMessagesDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.syncGroupMessages(afterTime)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // Success depends on data being present, not on the body code, so a 2xx with null
                // data is an error.
                if (data != null) {
                    Result.Success(data)
                } else {
                    // A missing body falls through to the default message.
                    Result.Error(body?.error ?: body?.message ?: "同步失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "同步失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
