/*
 * Renders the "social" section of privacy settings with two switch rows, one for online status and
 * one for friend recommendation. Each row reads its flag from the dto snapshot, treating a missing
 * dto or field as on. Each sends its own key to updatePrivacySetting along with the shared scope,
 * state and context.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.UserSettingDTO
import kotlinx.coroutines.CoroutineScope

private class SocialVisibilityCardContent(
    private val dto: UserSettingDTO?,
    private val scope: CoroutineScope,
    private val state: MutableState<UserSettingDTO?>,
    private val context: Context
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "社交",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
            // The key string "online_visible" passed here must match the dto field read for
            // checked, or a toggle updates a different setting than the one shown.
            PrivacyItemWithSwitch(
                label = "在线状态",
                subLabel = "好友可以看到我的在线状态",
                checked = dto?.online_visible ?: true
            ) { newValue ->
                updatePrivacySetting(scope, state, context, "online_visible", newValue)
            }
            // This row uses the same pattern with "friend_recommendation", and a null dto shows
            // the switch as on.
            PrivacyItemWithSwitch(
                label = "好友推荐",
                subLabel = "通过分享推荐好友",
                checked = dto?.friend_recommendation ?: true
            ) { newValue ->
                updatePrivacySetting(scope, state, context, "friend_recommendation", newValue)
            }
        }
    }
}
