/*
 * Request body pairing a friend id with a flag for adding or removing blacklisting.
 */
package com.example.chatapp.network.dto

data class SetFriendBlacklistReq(val friend_id: String, val is_blacklist: Boolean)
