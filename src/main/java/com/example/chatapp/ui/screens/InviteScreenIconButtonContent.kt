/*
 * Shows a copy icon button fed by the shared stats state; clicking passes the invite link and the
 * copyTip state to inviteScreenCopyText, and nothing is drawn during a first load.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.InvitationStatsDTO

@Composable
internal fun InviteScreenIconButtonContent(
    loading: MutableState<Boolean>,
    stats: MutableState<InvitationStatsDTO?>,
    context: Context,
    copyTip: MutableState<String>,
) {
    // Hidden only while the first load runs and no stats are available yet
    if (loading.value && stats.value == null) return
    IconButton(
        onClick = { inviteScreenCopyText(context, copyTip, stats.value?.invite_link.orEmpty(), "邀请链接") },
        content = { InviteScreenCopyIcon(stats) },
    )
}
