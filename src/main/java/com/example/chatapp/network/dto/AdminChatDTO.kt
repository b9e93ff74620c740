package com.example.chatapp.network.dto

/**
 * Admin 监控用
 */
data class AdminChatDTO(
    val id: String = "",
    val user_id: String = "",
    val target_id: String = "",
    val target_name: String = "",
    val last_message: String = "",
    val last_time: String = "",
    val unread_count: Int = 0
)
