package com.example.chatapp.network

import com.example.chatapp.network.dto.VersionInfoDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查版本更新
 */
suspend fun UserRepository.checkUpdate(versionCode: Int): Result<VersionInfoDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.checkUpdate(versionCode)
            if (response.isSuccessful) {
                val body = response.body()
                // Success hinges on a non-null data field, not on a status code; a missing body or
                // data reports error, then message, then the fallback text.
                body?.data?.let { Result.Success(it) }
                    ?: Result.Error(body?.error ?: body?.message ?: "检查失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "检查失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
