/*
 * Draws the top bar of the blacklist screen as a composable function object. A full-width padded
 * Box holds a back icon at its start edge and a bold title centered across the whole width.
 * Tapping the icon calls the onBack callback given at construction, and the class keeps no other
 * state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

internal class BlacklistHeader(
    private val onBack: () -> Unit
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // With tint set to Color.Unspecified, the drawable keeps its own colors instead of
            // being tinted.
            Icon(
                painter = painterResource(id = R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        onBack.invoke()
                    }
                    .align(Alignment.CenterStart)
                ,tint = Color.Unspecified
            )
            // The title is aligned to the Box center rather than placed after the icon, so it
            // stays centered whatever the icon's width.
            Text(
                text = "黑名单",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
