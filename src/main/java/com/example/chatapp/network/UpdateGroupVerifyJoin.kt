package com.example.chatapp.network

import com.example.chatapp.network.dto.UpdateVerifyJoinRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateGroupVerifyJoin(groupId: String, isVerifyJoin: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupVerifyJoin(groupId, UpdateVerifyJoinRequest(isVerifyJoin))
            if (response.isSuccessful) {
                val body = response.body()
                // Success also needs body code 200. Otherwise the message comes from error, then
                // message, then the fixed text.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            // Any thrown exception becomes an Error result instead of propagating to the caller.
            Result.Error(handleNetworkError(e))
        }
    }
}
