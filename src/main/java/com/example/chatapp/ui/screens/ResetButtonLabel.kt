/*
 * Chooses what the reset button shows: a small white spinner while isLoading is true, otherwise
 * the bold label text.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a RowScope extension, it can only be called inside row content, such as a Button's content
 * lambda.
 */
@Composable
internal fun RowScope.ResetButtonLabel(isLoading: Boolean) {
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("重置密码", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
