/*
 * Draws one month label, the number followed by 月, in bold white when it equals the shared
 * selected month and in normal dark gray otherwise.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

@Composable
internal fun BirthdayMonthItemContent(
  month: Int,
  selectedMonth: MutableState<Int>,
) {
    // Reading selectedMonth.value here makes the label recompose whenever the selection changes.
    Text(text = "${month}月", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = if (month == selectedMonth.value) Color.White else Color(0xFF333333), fontSize = 16.sp, fontWeight = if (month == selectedMonth.value) FontWeight.Bold else FontWeight.Normal)
}
