package com.example.chatapp.network

import com.example.chatapp.network.dto.ProcessRequestReq

suspend fun UserRepository.acceptFriendRequest(requestId: String): Result<Unit> {
    return try {
        val res = api.acceptFriendRequest(ProcessRequestReq(requestId))
        if (res.isSuccessful) {
            val b = res.body()
            // HTTP 2xx alone is not success. The envelope code must also be 200, and a missing
            // body counts as failure.
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(b?.error ?: b?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
