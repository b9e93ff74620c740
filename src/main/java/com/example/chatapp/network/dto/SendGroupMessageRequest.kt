/*
 * Group message request body; unless overridden, it is plain "text", not burn-after-read, and has
 * empty card fields.
 */
package com.example.chatapp.network.dto

data class SendGroupMessageRequest(
    val group_id: String,
    val content: String,
    val type: String = "text",
    val is_burn_after_read: Boolean = false,
    val card_user_id: String = "",
    val card_user_name: String = "",
    val card_user_avatar: String = ""
)
