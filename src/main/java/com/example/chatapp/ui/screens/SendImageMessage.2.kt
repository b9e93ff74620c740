/*
 * Sends an image as a chat message whose content is the image URL, tagged with the image type.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO

suspend fun sendImageMessage(chatId: String, imageUrl: String): Result<ChatMessageDTO> {
    return UserRepository.sendMessage(chatId, imageUrl, "image", false)
}
