/*
 * Shows the fixed label "邀请码（选填）" (invitation code, optional) as Text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InvitationCodeLabel() {
    Text("邀请码（选填）")
}
