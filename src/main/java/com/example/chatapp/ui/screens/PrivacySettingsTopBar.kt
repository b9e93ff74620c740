/*
 * Draws a full-width header with a back icon at the left and a bold title centred across the row.
 * Tapping the icon runs the onBack callback passed to the constructor. The class holds no state,
 * so callers build it once with the callback and then call the instance like a composable
 * function.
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

internal class PrivacySettingsTopBar(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Color.Unspecified draws the drawable in its own colours. Because clickable comes
            // after size, the tap target is exactly the 24dp icon.
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onBack)
                    .align(Alignment.CenterStart),
                tint = Color.Unspecified
            )

            // Centre alignment is measured against the whole Box, so the title stays centred on
            // the screen whatever the icon's width.
            Text(
                text = "隐私设置",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
