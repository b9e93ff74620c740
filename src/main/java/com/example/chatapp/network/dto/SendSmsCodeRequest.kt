package com.example.chatapp.network.dto

/**
 * 短信验证码相关
 */
data class SendSmsCodeRequest(
    val phone: String,
    val type: String
)
