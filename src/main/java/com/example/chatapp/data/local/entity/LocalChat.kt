/*
 * A Room row in the chats table, keyed by chatId. lastTime is stored as text, and a new row starts
 * with an unread count of 0, unmuted and visible.
 */
package com.example.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chats")
data class LocalChat(
    @PrimaryKey
    val chatId: String,
    val targetId: String,
    val targetName: String,
    val targetAvatar: String,
    val lastMessage: String,
    val lastTime: String,
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    val isHidden: Boolean = false
)
