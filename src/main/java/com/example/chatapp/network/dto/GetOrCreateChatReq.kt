package com.example.chatapp.network.dto

/**
 * 获取或创建会话请求 DTO
 */
data class GetOrCreateChatReq(
    val target_id: String
)
