/*
 * Immutable user profile record; every field except id, name and avatar has a default, so callers
 * can build one from partial data.
 */
package com.example.chatapp.data

data class User(
    val id: String,
    val name: String,
    val avatar: String,
    val status: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "未知",
    val phone: String = "",
    val email: String = "",
    val region: String = "",
    val isMember: Boolean = false,
    val memberExpire: String = "",
    val remark: String = "",
    val inviteRewardMember: Boolean = false,
    val paidMemberExpire: String = ""
)
