/*
 * Shows the fixed label "密码" (password) as plain Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordLabel() {
    Text("密码")
}
