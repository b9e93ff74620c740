/*
 * Renders bold 15 sp "知道了" (got it) text; the RowScope receiver means it can only be called inside
 * Row-scoped content, such as a button's.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.GotItButtonText() {
    Text(
        "知道了",
        fontSize = 15.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
    )
}
