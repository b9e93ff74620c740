/*
 * Draws the ic_clear drawable as a 20 dp icon tinted opaque gray, labelled "清除" (clear) for
 * accessibility services.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

@Composable
private fun ClearIcon13() {
    // The tint replaces the drawable's own colors, so the glyph always shows in gray.
    Icon(
        painter = painterResource(R.drawable.ic_clear),
        contentDescription = "清除",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF999999)
    )
}
