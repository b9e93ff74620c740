/*
 * Holds invite code and link, invited and paid counts, and the reward flag.
 */
package com.example.chatapp.network.dto

data class InvitationStatsDTO(
    val invite_code: String = "",
    val invite_link: String = "",
    val total_invited: Int = 0,
    val paid_member_count: Int = 0,
    val invite_reward_on: Boolean = false
)
