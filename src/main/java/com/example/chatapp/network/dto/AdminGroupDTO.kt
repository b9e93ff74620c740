package com.example.chatapp.network.dto

/**
 * Admin 监控用
 */
data class AdminGroupDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val announcement: String = "",
    val member_count: Int = 0,
    val created_at: String = ""
)
