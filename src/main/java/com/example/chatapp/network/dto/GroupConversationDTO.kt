/*
 * Holds one group conversation in list form: the group's identity, owner and admin IDs, its newest
 * message and time, an unread count, and pin, mute and remark settings.
 */
package com.example.chatapp.network.dto

/**
 * Every property has a default, so the class can be built with no arguments; absent values become
 * empty strings, an empty list, zero or false.
 */
data class GroupConversationDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val admins: List<String> = emptyList(),
    val announcement: String = "",
    val avatar: String = "",
    val member_count: Int = 0,
    val last_message: String = "",
    val last_time: String = "",
    val unread_count: Int = 0,
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false,
    val remark: String = "",
    val created_at: String = ""
)
