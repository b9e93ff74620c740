package com.example.chatapp.network

import com.example.chatapp.network.dto.CreateOrderReq
import com.example.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher, and every exception comes back as an Error instead of being thrown.
 */
suspend fun UserRepository.createOrder(plan: String, paymentMethod: String): Result<OrderDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createOrder(
                CreateOrderReq(
                    plan = plan,
                    payment_method = paymentMethod
                )
            )
            // A 2xx reply with no data is still an Error, its text taken from error, then message,
            // then fixed text.
            if (response.isSuccessful) {
                response.body()?.data?.let { Result.Success(it) }
                    ?: Result.Error(response.body()?.error ?: response.body()?.message ?: "创建订单失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "创建订单失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
