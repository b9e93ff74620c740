package com.example.chatapp.network

import com.example.chatapp.network.dto.ChangePasswordRequest

internal suspend fun UserRepository.changePassword(oldPassword: String, newPassword: String): Result<Unit> {
    return try {
        val request = ChangePasswordRequest(oldPassword, newPassword)
        val response = UserRepository.api.changePassword(request)
        if (response.isSuccessful) {
            val body = response.body()
            // Success needs both a 2xx status and body code 200.
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "修改失败")
        } else {
            // 非成功响应从 errorBody 解析错误信息
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            // A non-2xx response with no parseable message is reported as a wrong old password.
            Result.Error(errorMsg ?: "原密码错误")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
