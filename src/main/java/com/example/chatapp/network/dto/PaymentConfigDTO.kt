package com.example.chatapp.network.dto

/** 支付配置（各渠道开关与 AppID） */
data class PaymentConfigDTO(
    val alipay_enabled: String? = null,
    val wechat_native_enabled: String? = null,
    val alipay_app_id: String? = null,
    val wechat_native_app_id: String? = null
)
