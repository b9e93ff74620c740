/*
 * Holds one chat message as an immutable data class. Only id, content, senderId, sendTime and
 * isSelf have no default, and the generated copy() can produce changed variants.
 */
package com.example.chatapp.data

/**
 * Recall, burn-after-read, block and upload state sit beside the content as plain fields. All
 * times are kept as strings, and burnDuration defaults to 10.
 */
data class Message(
    val id: String,
    val content: String,
    val senderId: String,
    val senderName: String = "",
    val senderAvatar: String = "",
    val sendTime: String,
    val isSelf: Boolean,
    val type: MessageType = MessageType.TEXT,
    val isRecalled: Boolean = false,
    val recalledAt: String = "",
    val recalledContent: String = "",
    val quoteMessage: QuoteMessage? = null,
    val isBurnAfterRead: Boolean = false,
    val isBurned: Boolean = false,
    val burnDuration: Int = 10,
    val burnedAt: String = "",
    val localVoicePath: String = "",
    val localVideoPath: String = "",
    val localImagePath: String = "",
    val cardMessage: CardMessage? = null,
    val isBlocked: Boolean = false,
    val blockHint: String = "",
    val uploadStatus: UploadStatus = UploadStatus.NONE,
    val uploadProgress: Float = 0f,
    val uploadFailReason: String = "",
    val localThumbnailPath: String = ""
)
