/*
 * Holds one friend request, with sender details, message, status and read flag, as a plain data
 * record.
 */
package com.example.chatapp.network.dto

/**
 * Every property has a default, so a no-argument instance is a pending, unread request.
 */
data class FriendRequestDTO(
    val id: String = "",
    val user_id: String = "",
    val target_id: String = "",
    val sender_name: String = "",
    val sender_avatar: String = "",
    val sender_gender: String = "未知",
    val sender_age: Int = 0,
    val sender_region: String = "",
    val message: String = "",
    val source: String = "",
    val status: String = "pending",
    val request_time: String = "",
    val is_read: Boolean = false
)
