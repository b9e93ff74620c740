/*
 * Renders the small invite-reward status text from the remaining invite count and the shared stats
 * state. Reading stats.value during composition makes the label recompose whenever that state
 * changes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.InvitationStatsDTO

/** 邀请奖励状态标签 */
internal class InviteRewardLabel(
    private val remain: Int,
    private val stats: MutableState<InvitationStatsDTO?>
) {
    @Composable
    operator fun invoke() {
        val _st = stats.value
        // The reward flag wins over remain, and null stats falls through to the count. For
        // example, remain 3 gives "再邀3位开通", and remain 0 gives "已达标".
        val text = if (_st?.invite_reward_on == true) "奖励会员已开通" else if (remain == 0) "已达标" else "再邀${remain}位开通"
        // The color follows the same flag as the text, so the "开通" wording is white and the other
        // two states share one fixed color.
        val color = if (stats.value?.invite_reward_on == true) androidx.compose.ui.graphics.Color.White else androidx.compose.ui.graphics.Color(
            0xFF8B6914
        )
        Text(
            text = text,
            color = color,
            fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}
