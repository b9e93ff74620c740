/*
 * Draws a 20 dp copy icon whose tint shows whether an invite link is available. Because it reads
 * stats.value during composition, any update to that shared state recomposes the icon with the new
 * tint.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R
import com.example.chatapp.network.dto.InvitationStatsDTO


internal class InviteCopyLinkIcon(
    private val stats: MutableState<InvitationStatsDTO?>
) {
    @Composable
    operator fun invoke() {
        // The tint is green only when stats holds a non-empty invite_link. It is grey when stats
        // is null, or the link is null or empty.
        Icon(
            painter = painterResource(id = R.drawable.ic_copy),
            contentDescription = "复制链接",
            modifier = Modifier.size(20.dp),
            tint = Color(if (!stats.value?.invite_link.isNullOrEmpty()) 0xFF07C160 else 0xFFCCCCCC)
        )
    }
}
