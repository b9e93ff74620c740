/*
 * Request body pairing a chat id with a flag saying whether that chat is muted.
 */
package com.example.chatapp.network.dto

data class SetChatMuteReq(val chat_id: String, val is_muted: Boolean)
