/*
 * Group message that quotes another message by quote_message_id; type defaults to "text".
 */
package com.example.chatapp.network.dto

data class SendGroupMessageWithQuoteRequest(
    val group_id: String,
    val content: String,
    val quote_message_id: String,
    val type: String = "text"
)
