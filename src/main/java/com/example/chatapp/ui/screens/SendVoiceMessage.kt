/*
 * Wraps sending voice content to a chat as a suspend callback returning the server result, with
 * the final flag false.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO

internal class SendVoiceMessage(
    private val chatId: String,
    private val content: String
) : suspend () -> Result<ChatMessageDTO> {
    override suspend fun invoke(): Result<ChatMessageDTO> {
        return UserRepository.sendMessage(chatId, content, "voice", false)
    }
}
