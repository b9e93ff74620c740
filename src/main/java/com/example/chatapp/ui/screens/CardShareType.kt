/*
 * Marks a card share target as a friend or a group.
 */
package com.example.chatapp.ui.screens

/**
 * 分享目标类型
 */
enum class CardShareType {
    FRIEND,  // 好友
    GROUP
}
