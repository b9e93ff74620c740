/*
 * Shows the hint asking for an invitation code, or leaving it empty.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InvitationCodeEmptyHint() {
    Text("请输入邀请码，没有可留空")
}
