/*
 * Defines the Room row for one chat message in the messages table, holding sender details, content
 * and type, recall, burn and deletion flags, local media paths, contact-card fields and upload
 * tracking.
 */
package com.example.chatapp.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * messageId is the primary key, stored in column id, so two rows cannot share an id; sendTime is a
 * String in column timestamp, so SQL ordering on it compares text.
 */
@Entity(tableName = "messages")
data class LocalMessage(
    @PrimaryKey @ColumnInfo(name = "id")
    val messageId: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    val senderAvatar: String,
    val content: String,
    val type: String,
    @ColumnInfo(name = "timestamp")
    val sendTime: String,
    val isBurnAfterRead: Boolean = false,
    val isBurned: Boolean = false,
    val isRecalled: Boolean = false,
    val recalledContent: String = "",
    val isSelf: Boolean = false,
    val localVoicePath: String = "",
    val localVideoPath: String = "",
    val localImagePath: String = "",
    val cardUserId: String = "",
    val cardUserName: String = "",
    val cardUserAvatar: String = "",
    val isDeleted: Boolean = false,
    // Block info
    val isBlocked: Boolean = false,
    val blockHint: String = "",
    // Upload tracking
    val uploadStatus: String = "NONE",
    val uploadProgress: Float = 0f,
    val uploadFailReason: String = "",
    val localThumbnailPath: String = ""
)
