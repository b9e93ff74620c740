/*
 * Wraps sending an image URL to a chat as a suspend callback returning the server result, with the
 * final flag true.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO

internal class SendImageMessage(
    private val chatId: String,
    private val imageUrl: String
) : suspend () -> Result<ChatMessageDTO> {
    override suspend fun invoke(): Result<ChatMessageDTO> {
        return UserRepository.sendMessage(chatId, imageUrl, "image", true)
    }
}
