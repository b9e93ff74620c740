/*
 * Renders a grey section heading and one switch row for profile visibility. The switch and its
 * sub-label come from the dto snapshot. Toggling forwards the key "profile_public" and the new
 * value, together with scope, state and context, to updatePrivacySetting. The class only reads
 * dto, so the row shows a new value only once a new dto is passed in.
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

internal class ProfileVisibilityCardContent(
    private val dto: UserSettingDTO?,
    private val scope: CoroutineScope,
    private val state: MutableState<UserSettingDTO?>,
    private val context: Context
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // This padding matches the other section headings, so headings line up across cards.
            Text(
                "谁可以看我的资料",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
            // checked falls back to true when dto or profile_public is null. The callback only
            // forwards newValue and does not change checked itself.
            PrivacyItemWithSwitch(
                label = "个人资料",
                subLabel = if (dto?.profile_public == true) "所有人可见" else "仅自己可见",
                checked = dto?.profile_public ?: true
            ) { newValue ->
                updatePrivacySetting(scope, state, context, "profile_public", newValue)
            }
        }
    }
}
