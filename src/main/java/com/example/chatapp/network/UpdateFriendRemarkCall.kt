package com.example.chatapp.network

import com.example.chatapp.network.dto.UpdateFriendRemarkReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateFriendRemark(friendId: String, remark: String): Result<Unit> {
    // Runs the request on the IO dispatcher, so callers on the main thread are not blocked.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateFriendRemark(UpdateFriendRemarkReq(friendId, remark))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            // Any exception becomes an Error instead of propagating to the caller.
            Result.Error(handleNetworkError(e))
        }
    }
}
