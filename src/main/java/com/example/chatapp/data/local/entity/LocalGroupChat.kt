package com.example.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 群聊会话实体类
 */
@Entity(tableName = "group_chats")
data class LocalGroupChat(
    @PrimaryKey
    val groupId: String,
    val groupName: String,
    val groupAvatar: String,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val remark: String = "",
    val memberCount: Int = 0,
    val isMuted: Boolean = false,
    val isHidden: Boolean = false,
    // Read only by GroupChatDao's ordering.
    val isPinned: Boolean = false,
    val pinnedAt: Long = 0,
    val updatedAt: Long = System.currentTimeMillis()
)
