package com.example.chatapp.network

import com.example.chatapp.network.dto.SendFriendRequestReq

internal suspend fun UserRepository.sendFriendRequestBody(
    targetId: String,
    message: String,
    source: String
): Result<String> {
    return try {
        val response = api.sendFriendRequest(
            SendFriendRequestReq(targetId, message, source)
        )
        if (!response.isSuccessful) {
            return Result.Error(parseError(response.errorBody()?.string()) ?: "\u53d1\u9001\u5931\u8d25")
        }
        val body = response.body()
        // HTTP success is not enough. A missing body, or a body code other than 200, is also
        // treated as an error.
        if (body == null || body.code != 200) {
            return Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        }
        // An empty server message falls back to the fixed default text.
        Result.Success(body.message.ifEmpty { "\u7533\u8bf7\u5df2\u53d1\u9001" })
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
