package com.example.chatapp.network

import com.example.chatapp.network.dto.ProcessRequestReq

/** 拒绝好友申请 */
suspend fun UserRepository.rejectFriendRequest(requestId: String): Result<Unit> {
        return try {
            val response = UserRepository.api.rejectFriendRequest(
                ProcessRequestReq(requestId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                // HTTP success is not enough: the body code must be 200, and a null body also
                // fails.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    // Server error text wins over message, then a fixed fallback.
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
                }
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "操作失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
