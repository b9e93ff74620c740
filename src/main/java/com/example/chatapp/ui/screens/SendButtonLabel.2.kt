/*
 * Renders the send button's white 14sp label, switching its text while a request is being sent.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SendButtonLabel(sending: Boolean) =
    Text(if (sending) "发送中..." else "发送申请", color = Color.White, fontSize = 14.sp)
