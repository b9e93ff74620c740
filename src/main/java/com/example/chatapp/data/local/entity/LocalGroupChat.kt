package com.example.chatapp.data.local.entity

/**
 * 群聊会话实体类
 */
data class LocalGroupChat(
    val groupId: String,
    val groupName: String,
    val groupAvatar: String,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val remark: String = "",
    val memberCount: Int = 0,
    val isMuted: Boolean = false,
    val isHidden: Boolean = false
)
