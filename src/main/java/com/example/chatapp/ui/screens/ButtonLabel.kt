/*
 * Shows a caller-supplied caption as fixed white 16sp text inside a Row, with no state-dependent
 * styling.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ButtonLabel(btnText: String) {
    Text(
        text = btnText,
        color = Color.White,
        fontSize = 16.sp
    )
}
