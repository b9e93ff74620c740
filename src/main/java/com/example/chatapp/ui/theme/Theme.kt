/*
 * Wraps content in a light Material 3 scheme that sets only primary, onPrimary, background and
 * surface; every other role keeps the lightColorScheme defaults.
 */
package com.example.chatapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 应用主题：浅色，主色为应用各处按钮使用的绿色。 */
@Composable
fun ChatAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF07C160),
            onPrimary = Color.White,
            background = Color(0xFFF5F5F5),
            surface = Color.White
        ),
        content = content
    )
}
