/*
 * One cleared_chats row per chatId, and clearedAt defaults to construction time in epoch
 * milliseconds.
 */
package com.example.chatapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cleared_chats")
data class ClearedChat(
    @PrimaryKey
    val chatId: String,
    val clearedAt: Long = System.currentTimeMillis()
)
