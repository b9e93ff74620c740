/*
 * Friend profile data in which every field has a default value.
 */
package com.example.chatapp.network.dto

/**
 * Text fields default to empty, age to 0 and is_friend to false, but gender defaults to a fixed
 * non-empty literal.
 */
data class FriendDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "未知",
    val phone: String = "",
    val region: String = "",
    val remark: String = "",
    val is_friend: Boolean = false,
)
