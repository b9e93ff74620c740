package com.example.chatapp.network.dto

/** 发出的好友申请响应 */
data class OutgoingFriendRequestDTO(
    val id: String = "",
    val user_id: String = "",
    val target_id: String = "",
    val message: String = "",
    val source: String = "",
    val status: String = "pending",
    val request_time: String = "",
    val created_at: String = ""
)
