/*
 * Holds one conversation summary: the other party's name, avatar and status, the last message and
 * its time, an unread count, and pin and mute flags.
 */
package com.example.chatapp.network.dto

/**
 * Every field has a default, so a bare constructor call yields empty strings, zero unread and both
 * flags false.
 */
data class ChatConversationDTO(
    val id: String = "",
    val user_id: String = "",
    val target_id: String = "",
    val target_name: String = "",
    val target_avatar: String = "",
    val target_status: String = "",
    val last_message: String = "",
    val last_time: String = "",
    val unread_count: Int = 0,
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false
)
