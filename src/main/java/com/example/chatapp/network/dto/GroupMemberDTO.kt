/*
 * Describes one member of a group: user id, name, avatar, status, group nickname and role.
 */
package com.example.chatapp.network.dto

/**
 * role defaults to "member" when not supplied; every other property defaults to an empty string.
 */
data class GroupMemberDTO(
            val user_id: String = "",
            val user_name: String = "",
            val user_avatar: String = "",
            val user_status: String = "",
            val group_nickname: String = "",
            val role: String = "member"
    )
