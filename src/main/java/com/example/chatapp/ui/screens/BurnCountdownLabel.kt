/*
 * Shows a shared integer countdown as bold white text with an "s" suffix. The value is read from a
 * MutableState during composition, so each change to it recomposes the label.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class BurnCountdownLabel(private val burnCountdown: MutableState<Int>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A countdown of 5 shows as "5s". Zero and negative values are shown as they are, because
        // nothing here clamps them.
        Text(
            text = "${burnCountdown.value}s",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}
