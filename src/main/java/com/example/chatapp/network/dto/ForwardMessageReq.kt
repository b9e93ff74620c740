/*
 * Request to forward one message, identified by its id, to a chat.
 */
package com.example.chatapp.network.dto

data class ForwardMessageReq(val message_id: String, val to_chat_id: String)
