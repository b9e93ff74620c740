/*
 * Friend request payload where message and source default to empty strings.
 */
package com.example.chatapp.network.dto

data class SendFriendRequestReq(val target_id: String, val message: String = "", val source: String = "")
