package com.example.chatapp.network.dto

// --- 用户模块 ---
data class UserDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "未知",
    val phone: String = "",                 // 手机号
    val email: String = "",
    val region: String = "",                 // 地区
    val is_member: Boolean = false,         // 是否会员
    val member_expire: String = "",         // 会员到期时间
    val remark: String = "",
    val invite_reward_member: Boolean = false,              // 邀请奖励会员
    val paid_member_expire: String = ""   // 付费会员到期时间
)
