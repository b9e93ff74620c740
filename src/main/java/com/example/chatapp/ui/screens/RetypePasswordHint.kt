/*
 * Shows the fixed hint "请再次输入密码" (enter password again) as Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RetypePasswordHint() {
    Text("请再次输入密码")
}
