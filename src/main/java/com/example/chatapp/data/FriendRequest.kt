package com.example.chatapp.data

// 数据类
data class FriendRequest(
    val id: String,
    val user: User,
    val message: String,
    val requestTime: String,
    val status: RequestStatus = RequestStatus.PENDING,
    val isRead: Boolean = false
)
