package com.example.chatapp.network.dto

// ==================== 请求相关 ====================

/** 处理请求 */
data class ProcessRequestReq(
    val request_id: String
)
