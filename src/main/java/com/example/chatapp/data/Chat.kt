/*
 * Summarizes one conversation with a user; the unread count defaults to zero and both flags to
 * false.
 */
package com.example.chatapp.data

data class Chat(
    val id: String,
    val user: User,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false
)
