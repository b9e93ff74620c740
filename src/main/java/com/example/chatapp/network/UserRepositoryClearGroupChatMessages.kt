package com.example.chatapp.network

import com.example.chatapp.network.dto.ClearGroupReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清空群聊会话的所有消息
 */
suspend fun UserRepository.clearGroupChatMessages(groupId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearGroupChatMessages(ClearGroupReq(group_id = groupId))
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx response still fails unless the body code is exactly 200; a null body
                // counts as failure too. The error text prefers error over message.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清空失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清空失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
