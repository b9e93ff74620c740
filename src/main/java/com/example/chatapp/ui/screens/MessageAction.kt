package com.example.chatapp.ui.screens

/**
 * 消息操作定义
 *
 * @property label 操作名称
 * @property iconId 图标资源ID
 */
data class MessageAction(
    val label: String,    // 操作名称
    val iconId: Int       // 操作图标资源ID
)
