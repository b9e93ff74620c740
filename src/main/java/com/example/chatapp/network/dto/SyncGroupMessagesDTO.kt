/*
 * Holds group messages and their group conversations, each list defaulting to empty.
 */
package com.example.chatapp.network.dto

data class SyncGroupMessagesDTO(
    val messages: List<GroupMessageDTO> = emptyList(),
    val groups: List<GroupConversationDTO> = emptyList()
)
