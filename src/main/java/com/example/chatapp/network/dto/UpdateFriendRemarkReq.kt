/*
 * Request body for a friend's remark; if the caller omits the remark, it is empty.
 */
package com.example.chatapp.network.dto

data class UpdateFriendRemarkReq(val friend_id: String, val remark: String = "")
