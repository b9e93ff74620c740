package com.example.chatapp.network

import com.example.chatapp.network.dto.ProcessRequestReq

/** 拒绝群聊邀请 */
suspend fun UserRepository.rejectGroupInvitation(requestId: String): Result<Unit> {
        return try {
            val response = UserRepository.api.rejectGroupInvitation(
                ProcessRequestReq(requestId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                // Needs body code 200, not just a 2xx status; a null body fails.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
                }
            } else {
                // For non-2xx replies the reason comes from the error body, else a fixed text.
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "操作失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}
