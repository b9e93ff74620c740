/*
 * Result of creating a group, with every field defaulting to an empty string.
 */
package com.example.chatapp.network.dto

data class CreateGroupResultDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val created_at: String = "",
)
