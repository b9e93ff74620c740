package com.example.chatapp.network

import com.example.chatapp.data.User
import com.example.chatapp.network.dto.RegisterRequest

suspend fun UserRepository.register(
    name: String,
    phone: String,
    code: String,
    password: String,
    inviterId: String
): Result<User> {
    return try {
        val response = api.register(RegisterRequest(name, phone, code, password, inviterId))
        if (response.isSuccessful) {
            // A 2xx response with null data is still a failure.
            val loginResp = response.body()?.data
            if (loginResp != null) {
                // Token and profile are saved before returning, so on success the session is
                // already logged in.
                SessionManager.saveLoginInfo(
                    loginResp.token,
                    loginResp.user.id,
                    loginResp.user.phone,
                    loginResp.user.name,
                    loginResp.user.avatar
                )
                Result.Success(loginResp.user.toDomain())
            } else {
                val errMsg = response.body()?.error ?: response.body()?.message ?: "注册失败"
                Result.Error(errMsg)
            }
        } else {
            // Without a parseable error body the HTTP status is appended, e.g. 注册失败: 409.
            val errorMsg = parseError(response.errorBody()?.string()) ?: "注册失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
