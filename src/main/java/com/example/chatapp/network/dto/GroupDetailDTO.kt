/*
 * Describes one group in full, pairing its settings and flags with a member list made of
 * GroupMemberDTO entries.
 */
package com.example.chatapp.network.dto

/**
 * All properties have defaults; member_count is stored on its own and is not computed from
 * members, which defaults to empty.
 */
data class GroupDetailDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val announcement: String = "",
    val avatar: String = "",
    val member_count: Int = 0,
    val is_pinned: Boolean = false,
    val is_muted: Boolean = false,
    val remark: String = "",
    val is_verify_join: Boolean = false,
    val created_at: String = "",
    val members: List<GroupMemberDTO> = emptyList()
)
