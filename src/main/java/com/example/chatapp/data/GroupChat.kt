package com.example.chatapp.data

/**
 * 群组数据类
 */
data class GroupChat(
    val id: String,
    val name: String,
    val ownerId: String,
    val admins: List<String> = emptyList(), // 管理员的用户ID列表
    val members: List<GroupMember> = emptyList(),
    val memberCount: Int = 0,
    val announcement: String = "", // 群公告
    val avatar: String = "", // 群头像
    val remark: String = "" // 群备注
)
