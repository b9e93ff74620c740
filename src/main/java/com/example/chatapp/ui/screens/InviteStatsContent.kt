/*
 * Builds the content lambda for an invitation statistics card: a row of three evenly spaced stat
 * items separated by thin vertical dividers, each drawn by StatItem with its value above its
 * label. The caller passes a MutableState holding possibly null stats, and the lambda reads it
 * during composition, so the row redraws when the state's value is replaced.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.InvitationStatsDTO

// ═══════════════════════════════════════════════════════════════
// 邀请统计卡片内容
// ═══════════════════════════════════════════════════════════════

internal fun inviteStatsContent(
    stats: MutableState<InvitationStatsDTO?>
): @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // While stats.value is null, the counts fall back to 0 instead of hiding the item.
        StatItem("已邀请人数", "${stats.value?.total_invited ?: 0}")
        Box(Modifier.size(1.dp, 36.dp).background(Color(0xFFEEEEEE)))
        StatItem("已开通付费会员", "${stats.value?.paid_member_count ?: 0}", Color(0xFFFFA500))
        Box(Modifier.size(1.dp, 36.dp).background(Color(0xFFEEEEEE)))
        // Null stats and a false flag both take the else branch, showing 未开通 in the same color
        // used for labels.
        StatItem("奖励会员",
            if (stats.value?.invite_reward_on == true) "已开通" else "未开通",
            if (stats.value?.invite_reward_on == true) Color(0xFF07C160) else Color(0xFF999999)
        )
    }
}

/** 统计项：数值在上，说明在下 */
@Composable
private fun StatItem(label: String, value: String, valueColor: Color = Color(0xFF333333)) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // valueColor falls back to 0xFF333333 when a caller omits it, as the first item does.
        Text(value, color = valueColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF999999), fontSize = 12.sp)
    }
}
