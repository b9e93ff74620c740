package com.example.chatapp.network

/** 拒绝入群申请 */
suspend fun UserRepository.rejectGroupJoinRequest(requestId: String): Result<Unit> {
        return try {
            // Unlike the friend and invitation rejects, the id goes in raw, not wrapped in
            // ProcessRequestReq.
            val response = UserRepository.api.rejectGroupJoinRequest(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                // A null body fails too, since null never equals 200.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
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
