package com.example.chatapp.network.dto

/**
 * 客服消息DTO
 */
data class ServiceChatMessageDTO(
    val id: String = "",
    val chat_id: String = "",
    val sender: String = "",
    val content: String = "",
    val send_time: String = ""
)
