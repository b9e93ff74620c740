/*
 * Draws the row's constant label and recolours it from the shared stats state whenever that state
 * changes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.example.chatapp.network.dto.InvitationStatsDTO

@Composable
internal fun RowScope.InviteScreenRowTextContent(
    stats: MutableState<InvitationStatsDTO?>,
) {
    Text(
        text = "复制邀请码",
        fontWeight = FontWeight.SemiBold,
        color = if (stats.value?.invite_code.isNullOrEmpty()) Color(0xFFCCCCCC) else Color(0xFF07C160),
    )
}
