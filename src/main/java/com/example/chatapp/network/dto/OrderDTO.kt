/*
 * Describes one order with its amount, plan, payment method and status, plus payment data in
 * several optional forms.
 */
package com.example.chatapp.network.dto

/**
 * Status defaults to pending, and pay_params stays null when absent; the other strings default to
 * empty.
 */
data class OrderDTO(
    val order_id: String = "",
    val amount: Double = 0.0,
    val plan: String = "",
    val plan_name: String = "",
    val payment_method: String = "",
    val status: String = "pending",
    val pay_params: Map<String, String>? = null,
    val pay_order_str: String = "",
    val code_url: String = "",
    val created_at: String = ""
)
