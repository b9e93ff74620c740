package com.example.chatapp.data

/**
 * 群组聊天会话数据类
 */
data class GroupChatConversation(
    val groupChat: GroupChat,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false // 是否免打扰
)
