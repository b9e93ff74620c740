/*
 * Draws a round avatar of size dp. It loads avatarUrl through Coil when the URL has content, and
 * otherwise shows the first character of name as a placeholder.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * 网络头像：有地址时加载图片，否则显示名字的第一个字（名字为空时显示 "?"）。
 */
@Composable
fun NetworkAvatar(
    avatarUrl: String?,
    name: String,
    size: Int = 40,
    modifier: Modifier = Modifier
) {
    // The grey circular background sits behind both branches, so it shows under the letter and
    // under the image while the image loads.
    Box(
        modifier = modifier.size(size.dp).clip(CircleShape).background(Color(0xFF90A4AE)),
        contentAlignment = Alignment.Center
    ) {
        // Null, empty and whitespace-only URLs all count as absent.
        if (avatarUrl.isNullOrBlank()) {
            // For example, name "Alice" shows "A" and an empty name shows "?". The font scales
            // with size, so the default 40 gives 16.sp.
            Text(
                text = name.firstOrNull()?.toString() ?: "?",
                color = Color.White,
                fontSize = (size * 0.4f).sp
            )
        } else {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "头像",
                modifier = Modifier.size(size.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}
