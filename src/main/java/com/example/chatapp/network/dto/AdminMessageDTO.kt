package com.example.chatapp.network.dto

/**
 * Admin 监控消息详情
 */
data class AdminMessageDTO(
    val id: String = "",
    val content: String = "",
    val sender_id: String = "",
    val sender_name: String = "",
    val send_time: String = "",
    val is_self: Boolean = false
)
