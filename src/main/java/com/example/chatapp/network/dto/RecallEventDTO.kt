/*
 * Describes a message recall event; defaults are empty strings, false and a zero timestamp.
 */
package com.example.chatapp.network.dto

data class RecallEventDTO(
    val message_id: String = "",
    val chat_id: String = "",
    val group_id: String = "",
    val is_group: Boolean = false,
    val timestamp: Long = 0
)
