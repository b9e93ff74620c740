package com.example.chatapp.network

suspend fun UserRepository.addGroupMember(groupId: String, targetId: String, message: String): Result<String> {
    return try {
        val body = mutableMapOf("target_id" to targetId)
        // An empty message is left out of the request body instead of being sent as an empty
        // value.
        if (message.isNotEmpty()) body["message"] = message
        val res = api.addGroupMember(groupId, body)
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                // The success value is text meant for display.
                Result.Success(b.message ?: "操作成功")
            } else {
                Result.Error(b?.error ?: b?.message ?: "邀请失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "邀请失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
