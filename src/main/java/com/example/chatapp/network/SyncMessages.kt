package com.example.chatapp.network

import com.example.chatapp.network.dto.SyncMessagesDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 同步消息
 */
suspend fun UserRepository.syncMessages(afterTime: String): Result<SyncMessagesDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.syncMessages(afterTime)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // Only non-null data counts as success; the code field is ignored.
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "同步失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "同步失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            // Exceptions are mapped to a message by handleNetworkError and returned rather than
            // thrown.
            Result.Error(handleNetworkError(e))
        }
    }
}
