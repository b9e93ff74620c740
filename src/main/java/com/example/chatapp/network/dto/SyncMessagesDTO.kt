/*
 * Holds chat messages and their chat conversations, each list defaulting to empty.
 */
package com.example.chatapp.network.dto

data class SyncMessagesDTO(
    val messages: List<ChatMessageDTO> = emptyList(),
    val chats: List<ChatConversationDTO> = emptyList()
)
