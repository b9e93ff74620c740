package com.example.chatapp.network.dto

/** 支付结果 */
data class PayResultDTO(
    val success: Boolean = false,
    val order_id: String = "",
    val message: String = ""
)
