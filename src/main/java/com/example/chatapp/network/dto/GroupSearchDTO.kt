/*
 * Holds one group search result: id, name, avatar, member_count and is_verify_join flag.
 */
package com.example.chatapp.network.dto

data class GroupSearchDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val member_count: Int = 0,
    val is_verify_join: Boolean = false
)
