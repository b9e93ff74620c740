package com.example.chatapp.network

import com.example.chatapp.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

suspend fun UserRepository.updateProfileWithAvatar(filePart: MultipartBody.Part): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateProfileWithAvatar(filePart)
            if (response.isSuccessful) {
                val body = response.body()
                val dto = body?.data
                // Success depends only on a non-null data payload. The body code is not checked.
                if (dto != null) {
                    // The session avatar is replaced with whatever the server returned, without
                    // the empty check used in updateProfile.
                    SessionManager.avatar = dto.avatar
                    Result.Success(dto.toDomain(), body?.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                // The fallback appends the status code, so a 413 yields "更新失败: 413".
                val err = parseError(response.errorBody()?.string()) ?: "更新失败: ${response.code()}"
                Result.Error(err)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
