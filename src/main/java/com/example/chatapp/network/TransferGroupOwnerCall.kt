package com.example.chatapp.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 群主转让：原群主放弃群主身份，交给新群主 */
suspend fun UserRepository.transferGroupOwner(groupId: String, newOwnerId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.transferGroupOwner(groupId, mapOf("new_owner_id" to newOwnerId))
            if (response.isSuccessful) {
                val body = response.body()
                // A null body also fails this check, so any 2xx reply without code 200 is an
                // error.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    // Prefer error, then message, then the fixed text.
                    Result.Error(body?.error ?: body?.message ?: "转让失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "转让失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
