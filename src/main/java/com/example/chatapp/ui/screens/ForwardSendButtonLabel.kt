/*
 * Shows the forward button's white 14sp label, which switches to a sending text while the shared
 * sending flag is true.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ForwardSendButtonLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "发送中..." else "确定", color = Color.White, fontSize = 14.sp)
}
