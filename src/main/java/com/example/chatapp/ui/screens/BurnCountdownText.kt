/*
 * Shows a burn countdown as bold white seconds text on padded layout, reading the shared
 * MutableState so the text recomposes whenever its value changes.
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

@Composable
fun BurnCountdownText(burnCountdown: MutableState<Int>) {
    // A value of 5 renders as "5s"; the number is shown as is, with no clamping or formatting.
    Text(
        text = "${burnCountdown.value}s",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
