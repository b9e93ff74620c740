package com.example.chatapp.network

import com.example.chatapp.network.dto.SendSmsCodeRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.sendSmsCode(
    phone: String,
    type: String
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendSmsCode(SendSmsCodeRequest(phone, type))
            if (response.isSuccessful) {
                val body = response.body()
                // Success here is the body's code field being 200, not the HTTP status alone. A
                // missing body also yields Error.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "发送失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
