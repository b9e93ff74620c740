package com.example.chatapp.network

import com.example.chatapp.network.dto.UpdatePhoneRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updatePhone(newPhone: String, code: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updatePhone(UpdatePhoneRequest(newPhone, code))
            if (response.isSuccessful) {
                val body = response.body()
                // A successful transport is not enough: the body code must be 200. Otherwise use
                // error, then message, then the fixed text.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                // For a non-2xx response, use the parsed error body when parseError yields one,
                // otherwise the fixed message.
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
