/*
 * Holds one user's record for admin use, where membership and mute each pair a flag with an expiry
 * kept as a string.
 */
package com.example.chatapp.network.dto

data class AdminUserDTO(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val status: String = "",
    val gender: String = "",
    val is_member: Boolean = false,
    val member_expire: String = "",
    val is_muted: Boolean = false,
    val mute_expire: String = "",
    val created_at: String = ""
)
