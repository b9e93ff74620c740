/*
 * Shows the fixed label "确认密码" (confirm password) as plain Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmPasswordLabel() {
    Text("确认密码")
}
