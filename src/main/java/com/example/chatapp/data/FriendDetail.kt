/*
 * Wraps a user with remark, phone, description and flag fields that are var, so they can be
 * changed in place after creation.
 */
package com.example.chatapp.data

data class FriendDetail(
    val user: User,
    var remark: String = "",
    var phone: String = "",
    var description: String = "",
    var isPinned: Boolean = false,
    var isMuted: Boolean = false
)
