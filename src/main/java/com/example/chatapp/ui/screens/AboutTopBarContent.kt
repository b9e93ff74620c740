/*
 * Draws the about screen's header row: a back icon at the left edge that calls onBack when tapped,
 * and a bold title. Both children sit in one full-width Box, so the title centers against the
 * whole row rather than the space left beside the icon.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

@Composable
internal fun AboutTopBarContent(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it, and clickable
        // follows size, so the tap area is just the 24dp icon.
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onBack)
                .align(Alignment.CenterStart),
            tint = Color.Unspecified
        )
        // Aligning to Center overrides the Box's TopStart default, so the title stays centered
        // whatever the icon's width.
        Text(
            text = "关于我们",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
