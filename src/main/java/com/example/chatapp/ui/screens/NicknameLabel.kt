/*
 * Shows the fixed label "昵称" (nickname) as plain Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NicknameLabel() {
    Text("昵称")
}
