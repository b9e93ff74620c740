package com.example.chatapp.network

import com.example.chatapp.network.dto.ProcessRequestReq

suspend fun UserRepository.acceptGroupInvitation(requestId: String): Result<Unit> {
    return try {
        val res = api.acceptGroupInvitation(ProcessRequestReq(requestId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                // Unlike accepting a friend request, success here carries the server's message so
                // the caller can show it.
                Result.Success(Unit, b.message)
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
