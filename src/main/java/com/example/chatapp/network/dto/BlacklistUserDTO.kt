/*
 * Describes one blacklist entry: the entry's own id, the blocked user's id, and that user's
 * profile fields and creation time.
 */
package com.example.chatapp.network.dto

data class BlacklistUserDTO(
    val id: String = "",
    val black_user_id: String = "",
    val name: String = "",
    val avatar: String = "",
    val phone: String = "",
    val gender: String = "",
    val region: String = "",
    val status: String = "",
    val create_time: String = ""
)
