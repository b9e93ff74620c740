/*
 * Shows a hint for a 6–20 character password; it enforces nothing.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordLengthHint() {
    Text("请输入密码（6-20位）")
}
