package com.example.chatapp.network

import com.example.chatapp.data.User
import com.example.chatapp.network.dto.UpdateProfileRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateProfile(
    name: String,
    avatar: String,
    signature: String,
    age: Int?,
    gender: String,
    region: String
): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateProfile(UpdateProfileRequest(name, avatar, signature, age, gender, region))
            if (response.isSuccessful) {
                val body = response.body()
                val dto = body?.data
                // Success here depends on a non-null data payload, not on the body code.
                if (dto != null) {
                    // A null or empty name or avatar from the server leaves the cached session
                    // value unchanged.
                    if (!dto.name.isNullOrEmpty()) {
                        SessionManager.name = dto.name
                    }
                    if (!dto.avatar.isNullOrEmpty()) {
                        SessionManager.avatar = dto.avatar
                    }
                    Result.Success(dto.toDomain(), body?.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                // The fallback includes the HTTP status, so a 500 gives "更新失败: 500".
                val err = parseError(response.errorBody()?.string()) ?: "更新失败: ${response.code()}"
                Result.Error(err)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
