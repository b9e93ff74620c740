/*
 * Holds a quoted message's id, text and sender; isSelf defaults to false.
 */
package com.example.chatapp.data

data class QuoteMessage(
    val id: String,
    val content: String,
    val senderId: String,
    val senderName: String,
    val isSelf: Boolean = false
)
