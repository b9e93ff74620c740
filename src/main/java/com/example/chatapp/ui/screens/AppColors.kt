/*
 * Holds named colours shared across screens, currently one blue.
 */
package com.example.chatapp.ui.screens

import androidx.compose.ui.graphics.Color

/** 应用里用到的具名颜色（群聊发送图标的蓝色） */
object AppColors {
    val PrimaryBlue = Color(0xFF007AFF)
}
