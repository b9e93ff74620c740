package com.example.chatapp.ui.screens

/**
 * 名片分享目标（支持好友和群聊）
 */
data class CardShareTarget(
    val id: String,
    val type: CardShareType,
    val name: String,
    val avatar: String,
    val lastTime: String = "",
    val memberCount: Int = 0
)
