/*
 * Shows a small white spinner while the shared clearing flag is true, otherwise white confirm
 * text, as the content of a button row.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ClearButtonContent(isClearing: MutableState<Boolean>) {
        // The flag is read during composition, so changing it elsewhere recomposes this and swaps
        // the content.
        if (isClearing.value) {
                CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White
                )
        } else {
                Text("确定", color = Color.White)
        }
}
