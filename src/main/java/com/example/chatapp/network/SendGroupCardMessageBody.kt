package com.example.chatapp.network

import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.SendMessageRequest

internal suspend fun UserRepository.sendGroupCardMessageBody(
    chatId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<ChatMessageDTO> {
    return try {
        // Card messages send empty content with burn-after-read off. The shared group travels in
        // the card fields.
        val response = api.sendMessage(
            SendMessageRequest(
                chat_id = chatId,
                content = "",
                type = "group_card",
                is_burn_after_read = false,
                card_user_id = groupId,
                card_user_name = groupName,
                card_user_avatar = groupAvatar
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val chatMessage = body?.data
            // Missing data on a 2xx reply is an error. The text is the body error first, then its
            // message, then the fixed text.
            if (chatMessage != null) {
                Result.Success(chatMessage)
            } else {
                Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}
