/*
 * Renders the blacklist toggle's caption from the shared boolean state, so the wording and colour
 * switch together whenever that state changes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BlacklistButtonText(blacklistState: androidx.compose.runtime.MutableState<Boolean>) {

    Text(

        text = when {

            // True means the friend is already blacklisted: the label offers removal in white;
            // otherwise it offers adding, in red.
            blacklistState.value -> "移出黑名单"

            else -> "加入黑名单"

        },

        color = if (blacklistState.value) Color.White else Color(0xFFFF3B30),

        fontSize = 16.sp

    )

}
