package com.example.chatapp.network.dto

/**
 * 客服消息
 */
data class ChatMessageRequest(
    val content: String
)
