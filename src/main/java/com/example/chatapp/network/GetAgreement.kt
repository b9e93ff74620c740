package com.example.chatapp.network

import com.example.chatapp.network.dto.AgreementDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.getAgreement(key: String): Result<AgreementDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getAgreement(key)
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                // Success needs both a 2xx status and non-null data; otherwise error, then
                // message, then the fallback text supplies the reason.
                if (data != null) Result.Success(data) else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "获取失败"
                        else -> "获取失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                // When parseError gives null, the fixed fallback text is used.
                var errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
