/*
 * Shows the white text of the send button. Because it reads sending.value, it recomposes to the
 * in-progress label whenever that state turns true.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SendButtonLabel(sending: MutableState<Boolean>) {
    Text(
        text = if (sending.value) "发送中..." else "发送",
        color = Color.White,
        fontSize = 15.sp,
    )
}
