/*
 * Carries one group invitation: group and inviter ids, names and avatars, plus message, request
 * time, status and read flag.
 */
package com.example.chatapp.network.dto

/**
 * Every property has a default, so an instance can be built with no arguments; status starts as
 * "pending".
 */
data class GroupInvitationDTO(
            val id: String = "",
            val group_id: String = "",
            val group_name: String = "",
            val group_avatar: String = "",
            val inviter_id: String = "",
            val inviter_name: String = "",
            val inviter_avatar: String = "",
            val message: String = "",
            val status: String = "pending",
            val request_time: String = "",
            val is_read: Boolean = false
    )
