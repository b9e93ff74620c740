package com.example.chatapp.network

import com.example.chatapp.network.dto.PayResultDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 确认支付结果。
 * @param success 支付是否成功
 */
suspend fun UserRepository.confirmPayResult(orderId: String, success: Boolean): Result<PayResultDTO> {
    return withContext(Dispatchers.IO) {
        try {
            // The request body is an untyped map, so the keys order_id and success must match what
            // the server expects; a misspelled key still compiles.
            val response = api.confirmPayResult(mapOf("order_id" to orderId, "success" to success))
            if (response.isSuccessful) {
                val body = response.body()
                body?.data?.let { Result.Success(it) } ?: Result.Error(body?.error ?: body?.message ?: "支付确认失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "支付确认失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
