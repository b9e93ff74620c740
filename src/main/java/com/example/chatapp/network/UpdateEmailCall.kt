package com.example.chatapp.network

import com.example.chatapp.network.dto.UpdateEmailRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateEmail(email: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateEmail(UpdateEmailRequest(email))
            if (response.isSuccessful) {
                val body = response.body()
                // A null body or any code other than 200 counts as failure.
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "绑定失败")
                }
            } else {
                // Non-2xx replies without parseable error text fall back to different wording than
                // the body-code branch above.
                Result.Error(parseError(response.errorBody()?.string()) ?: "邮箱格式错误")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
