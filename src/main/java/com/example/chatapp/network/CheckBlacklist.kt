package com.example.chatapp.network

import com.example.chatapp.network.dto.BlacklistCheckDTO

internal suspend fun UserRepository.checkBlacklist(targetId: String): Result<BlacklistCheckDTO> {
    return try {
        val response = UserRepository.api.checkBlacklist(targetId)
        if (response.isSuccessful) {
            val body = response.body()
            // Success is decided by data being present; the body's code field is not checked.
            if (body?.data != null) Result.Success(body.data)
            else Result.Error(body?.error ?: body?.message ?: "查询失败")
        } else {
            // 非成功响应从 errorBody 解析错误信息
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "查询失败")
        }
    } catch (e: Exception) {
        // Exceptions never escape this function.
        Result.Error(UserRepository.handleNetworkError(e))
    }
}
