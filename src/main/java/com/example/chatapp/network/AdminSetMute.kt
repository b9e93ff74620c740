package com.example.chatapp.network

import com.example.chatapp.network.dto.SetMuteRequest

/**
 * 设置禁言（管理员）
 */
suspend fun UserRepository.adminSetMute(
    userID: String,
    isMuted: Boolean,
    muteExpire: String
): Result<Unit> {
    return try {
        // muteExpire is passed through unparsed, even when isMuted is false.
        val request = SetMuteRequest(userID, isMuted, muteExpire)
        val response = api.adminSetMute(request)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx HTTP status is not enough; the body code must equal 200, otherwise its error
            // or message is returned.
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "操作失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
