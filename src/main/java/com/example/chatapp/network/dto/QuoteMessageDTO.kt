/*
 * Holds a quoted message's id, content and sender fields, each defaulting to an empty string.
 */
package com.example.chatapp.network.dto

data class QuoteMessageDTO(
    val id: String = "",
    val content: String = "",
    val sender_id: String = "",
    val sender_name: String = ""
)
