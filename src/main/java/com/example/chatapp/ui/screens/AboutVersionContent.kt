/*
 * Lays out the about screen's identity block as one centered column: a white circle, the app name
 * below it, and a grey version line. The version line reads currentVersionName.value during
 * composition, so any later write to that state elsewhere recomposes the text. As a ColumnScope
 * extension, it can only be called from inside a Column.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AboutVersionContent(
    currentVersionName: androidx.compose.runtime.MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Surface has empty content, so it draws only the 80dp white circle.
        Surface(
            modifier = Modifier.size(80.dp),
            shape = CircleShape,
            color = Color.White,
            content = { }
        )
        Text(
            text = "知遇相逢",
            modifier = Modifier.padding(top = 16.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        // The prefix is joined to the state's value, so "1.2.0" renders as "版本 1.2.0".
        Text(
            text = "版本 ${currentVersionName.value}",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
    }
}
