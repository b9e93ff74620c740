/*
 * Shows the fixed hint "请输入昵称" (enter nickname) as plain Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NicknameHint() {
    Text("请输入昵称")
}
