package com.example.chatapp.ui.components

/** 分享动态的目标类型：好友或群聊 */
enum class PostShareTargetType { FRIEND, GROUP }

/** 分享动态的目标（好友或群聊），lastTime 用于按最近联系排序 */
data class PostShareTarget(
    val id: String,
    val type: PostShareTargetType,
    val name: String,
    val avatar: String,
    val lastTime: String = "",
    val memberCount: Int = 0
)
