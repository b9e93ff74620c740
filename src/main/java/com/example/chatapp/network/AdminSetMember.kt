package com.example.chatapp.network

import com.example.chatapp.network.dto.SetMemberRequest

/**
 * 设置会员（管理员）
 */
suspend fun UserRepository.adminSetMember(
    userID: String,
    isMember: Boolean,
    memberExpire: String
): Result<Unit> {
    return try {
        // memberExpire is sent as given; its format is not checked here.
        val request = SetMemberRequest(userID, isMember, memberExpire)
        val response = api.adminSetMember(request)
        if (response.isSuccessful) {
            val body = response.body()
            // Unlike the list calls, success here needs code 200 in the body; a 2xx status with
            // any other code is an error.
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
