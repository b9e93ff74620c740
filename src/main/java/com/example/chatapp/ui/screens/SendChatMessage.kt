/*
 * Sends a text message, choosing the quote-aware send call when a quoted message id is given.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatMessageDTO

suspend fun sendChatMessage(chatId: String, content: String, quoteId: String?): Result<ChatMessageDTO> {
    // A null quoteId takes the plain send path, which also passes false as its last argument.
    return if (quoteId != null) UserRepository.sendMessageWithQuote(chatId, content, quoteId, "text") else UserRepository.sendMessage(chatId, content, "text", false)
}
