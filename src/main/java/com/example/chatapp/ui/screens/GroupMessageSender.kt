/*
 * Sends text to a group chat through the shared repository as a suspend call, using the quoted
 * variant when a quote id is present and returning the repository's result unchanged.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO

internal class GroupMessageSender(
    private val quoteId: String?,
    private val chatId: String,
    private val content: String
) : suspend () -> Result<GroupMessageDTO> {
    override suspend fun invoke(): Result<GroupMessageDTO> =
        if (quoteId != null) {
            UserRepository.sendGroupMessageWithQuote(chatId, content, quoteId)
        } else {
            UserRepository.sendGroupMessage(chatId, content)
        }
}
