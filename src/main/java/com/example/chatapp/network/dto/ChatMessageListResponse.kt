package com.example.chatapp.network.dto

/** 消息列表响应 */
data class ChatMessageListResponse(
    val chat_id: String = "",
    val messages: List<ServiceChatMessageDTO> = emptyList()
)
