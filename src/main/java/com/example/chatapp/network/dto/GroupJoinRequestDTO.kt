/*
 * Carries one membership request for a group, naming the group, the applicant and, for
 * invitations, the inviter, with message, status and times.
 */
package com.example.chatapp.network.dto

/**
 * All strings default to empty except status, which starts as "pending"; is_read starts false.
 */
data class GroupJoinRequestDTO(
            val id: String = "",
            val group_id: String = "",
            val group_name: String = "",
            val group_avatar: String = "",
            val applicant_id: String = "",
            val applicant_name: String = "",
            val applicant_avatar: String = "",
            val inviter_id: String = "", // 邀请人id（如果是邀请）
            val inviter_name: String = "", // 邀请人昵称（如果是邀请）
            val message: String = "", // 申请/邀请消息
            val status: String = "pending",
            val request_time: String = "",
            val review_time: String = "", // 审核时间
            val is_read: Boolean = false
    )
