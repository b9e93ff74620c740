/*
 * Request carrying a target id and type plus the card user's id, name and avatar.
 */
package com.example.chatapp.network.dto

data class SendCardMessageRequest(
    val target_id: String,
    val target_type: String,
    val card_user_id: String,
    val card_user_name: String,
    val card_user_avatar: String
)
