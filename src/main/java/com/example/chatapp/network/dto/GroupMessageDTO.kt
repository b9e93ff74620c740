/*
 * Holds one group chat message as an immutable value, with its sender, recall, quote,
 * burn-after-read and contact-card fields.
 */
package com.example.chatapp.network.dto

/**
 * Every property has a default, so a message built with no arguments is type "text", burn_duration
 * 10, no quote and all flags false.
 */
data class GroupMessageDTO(
    val id: String = "",
    val group_id: String = "",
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
    val card_user_id:     String = "",
    val card_user_name:   String = "",
    val card_user_avatar: String = ""

)
