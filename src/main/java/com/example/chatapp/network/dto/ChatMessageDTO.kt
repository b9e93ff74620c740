package com.example.chatapp.network.dto

/** 聊天消息 */
data class ChatMessageDTO(
    val id: String = "",
    val chat_id: String = "",
    val content: String = "",
    val type: String = "text",
    val sender_id: String = "",
    val sender_name: String = "",
    val sender_avatar: String = "",
    val send_time: String = "",
    val is_self: Boolean = false,
    val is_recalled: Boolean = false,
    val recalled_at: String = "",
    val recalled_content: String = "",
    val quote_message: QuoteMessageDTO? = null,
    val is_burn_after_read: Boolean = false,
    val is_burned: Boolean = false,
    val burn_duration: Int = 10,
    val burned_at: String = "",
    val card_user_id: String = "",
    val card_user_name: String = "",
    val card_user_avatar: String = ""
)
