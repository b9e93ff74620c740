package com.example.chatapp.network

import com.example.chatapp.network.dto.ResetPasswordRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络请求层
 */
object UserRepository {

    /**
     * An HTTP success is not enough: the body code must also be 200. A missing body counts as
     * failure.
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.resetPassword(ResetPasswordRequest(phone, code, newPassword))
                if (response.isSuccessful) {
                    if (response.body()?.code == 200) Result.Success(Unit)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "重置失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "重置失败")
                }
            } catch (e: Exception) {
                // Thrown exceptions come back as Result.Error instead of propagating.
                Result.Error(handleNetworkError(e))
            }
        }
    }

}
