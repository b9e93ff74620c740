/*
 * Sends a video message, passing the content string to the shared send call tagged with the video
 * type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO

suspend fun sendVideoMessage(chatId: String, content: String): Result<ChatMessageDTO> {
    return UserRepository.sendMessage(chatId, content, "video", false)
}
