package com.example.chatapp.data.local

import com.example.chatapp.data.CardMessage
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.GroupMessageDTO

/** LocalMessage → Message */
fun LocalMessage.toDomain(): Message {
    // Matching is exact, so an unknown or differently cased value such as "Text" is shown as plain
    // text.
    val messageType = when (type) {
        "system" -> MessageType.SYSTEM
        "text" -> MessageType.TEXT
        "image" -> MessageType.IMAGE
        "voice" -> MessageType.VOICE
        "video" -> MessageType.VIDEO
        "card" -> MessageType.CARD
        "group_card" -> MessageType.GROUP_CARD
        "post_share" -> MessageType.POST_SHARE
        else -> MessageType.TEXT
    }
    // post_share reuses the card user fields, and an empty cardUserId gives a null card even for
    // these types.
    val cardMsg = if (type == "card" || type == "group_card" || type == "post_share") {
        if (cardUserId.isNotEmpty()) CardMessage(cardUserId, cardUserName, cardUserAvatar)
        else null
    } else null
    // Any value other than the two exact strings, including lowercase "uploading", maps to NONE.
    val status = when (uploadStatus) {
        "UPLOADING" -> UploadStatus.UPLOADING
        "FAILED" -> UploadStatus.FAILED
        else -> UploadStatus.NONE
    }
    // cardMessage is null for every non-card type.
    return Message(
        id = messageId,
        content = content,
        senderId = senderId,
        senderName = senderName,
        senderAvatar = senderAvatar,
        sendTime = sendTime,
        isSelf = isSelf,
        type = messageType,
        isRecalled = isRecalled,
        recalledContent = recalledContent,
        isBurnAfterRead = isBurnAfterRead,
        isBurned = isBurned,
        isBlocked = isBlocked,
        blockHint = blockHint,
        uploadStatus = status,
        uploadProgress = uploadProgress,
        uploadFailReason = uploadFailReason,
        localVoicePath = localVoicePath,
        localVideoPath = localVideoPath,
        localImagePath = localImagePath,
        localThumbnailPath = localThumbnailPath,
        cardMessage = cardMsg
    )
}

/** List<LocalMessage> → List<Message> */
fun List<LocalMessage>.toDomainList(): List<Message> = map { it.toDomain() }

/** ChatMessageDTO → LocalMessage */
fun ChatMessageDTO.toLocalMessage(chatId: String): LocalMessage {
    // Upload status, local file paths and block fields are not set here, so they take
    // LocalMessage's defaults, and deduplicateAndInsert afterwards copies isBurned from any stored
    // row.
    return LocalMessage(
        messageId = id,
        chatId = chatId,
        senderId = sender_id,
        senderName = sender_name,
        senderAvatar = sender_avatar,
        content = content,
        type = type,
        sendTime = send_time,
        isBurnAfterRead = is_burn_after_read,
        isBurned = is_burned,
        isRecalled = is_recalled,
        recalledContent = recalled_content,
        isSelf = is_self,
        cardUserId = card_user_id,
        cardUserName = card_user_name,
        cardUserAvatar = card_user_avatar
    )
}

/** GroupMessageDTO → LocalMessage */
fun GroupMessageDTO.toLocalMessage(chatId: String): LocalMessage {
    // chatId comes from the caller rather than from the DTO, so whatever chat the caller passes is
    // the chat the row is stored under.
    return LocalMessage(
        messageId = id,
        chatId = chatId,
        senderId = sender_id,
        senderName = sender_name,
        senderAvatar = sender_avatar,
        content = content,
        type = type,
        sendTime = send_time,
        isBurnAfterRead = is_burn_after_read,
        isBurned = is_burned,
        isRecalled = is_recalled,
        recalledContent = recalled_content,
        isSelf = is_self,
        cardUserId = card_user_id,
        cardUserName = card_user_name,
        cardUserAvatar = card_user_avatar
    )
}
