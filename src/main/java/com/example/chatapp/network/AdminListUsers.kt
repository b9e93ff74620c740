package com.example.chatapp.network

import com.example.chatapp.network.dto.AdminUserListResponse

/**
 * 获取用户列表（管理员）
 */
suspend fun UserRepository.adminListUsers(page: Int, size: Int): Result<AdminUserListResponse> {
    return try {
        // page and size go to the API unchecked; no range or zero check happens here.
        val response = api.adminListUsers(page, size)
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                // A null body leaves only the fixed text, as neither error nor message exists.
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
