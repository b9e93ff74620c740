/*
 * Order request that pairs a plan with a payment method, both required.
 */
package com.example.chatapp.network.dto

data class CreateOrderReq(val plan: String, val payment_method: String)
