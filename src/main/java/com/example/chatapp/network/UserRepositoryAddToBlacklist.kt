package com.example.chatapp.network

import com.example.chatapp.network.dto.AddBlacklistReq

suspend fun UserRepository.addToBlacklist(blackUserId: String): Result<Unit> {
    return try {
        val res = api.addBlacklist(AddBlacklistReq(blackUserId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(b?.error ?: b?.message ?: "加入黑名单失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "加入黑名单失败")
        }
    } catch (e: Exception) {
        // Any exception thrown by the call or while reading the body becomes an Error via
        // handleNetworkError instead of propagating.
        Result.Error(handleNetworkError(e))
    }
}
