package com.example.chatapp.network

import com.example.chatapp.network.dto.SetFriendMuteReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.setFriendMute(friendId: String, isMuted: Boolean): Result<Unit> {
    // The request and the reading of the error body both run on the IO dispatcher, off the
    // caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setFriendMute(SetFriendMuteReq(friendId, isMuted))
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply whose code isn't 200, or that has no body, still fails.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
