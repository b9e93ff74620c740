package com.example.chatapp.network.dto

/**
 * 会员信息 DTO
 */
data class MembershipDTO(
    val is_member: Boolean = false,
    val member_expire: String = "",
    val invite_reward_member: Boolean = false,
    val paid_member_expire: String = ""
)
