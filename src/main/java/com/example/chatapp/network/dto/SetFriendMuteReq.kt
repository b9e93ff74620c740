/*
 * Request body pairing a friend id with a mute flag, shaped like the chat and group mute requests.
 */
package com.example.chatapp.network.dto

data class SetFriendMuteReq(val friend_id: String, val is_muted: Boolean)
