/*
 * Wraps a single required chat_id identifying the chat to clear.
 */
package com.example.chatapp.network.dto

data class ClearChatReq(
    val chat_id: String
)
