/*
 * Draws the 确定 label in 15sp semibold ChatButtonColor text; SettingsDeleteAccountButton uses it as
 * the success dialog's button content.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsDeleteAccountLabel() {
    Text("确定", color = ChatButtonColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
