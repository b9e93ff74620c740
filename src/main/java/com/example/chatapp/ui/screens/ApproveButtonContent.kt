/*
 * Shows either a small white progress spinner or a white text label inside a button's row, chosen
 * by a caller-owned boolean state; reading its value here makes the content recompose whenever the
 * caller changes the flag.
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
import androidx.compose.ui.unit.sp

// Content of the approve button: a spinner while processing, otherwise the label.
@Composable
internal fun RowScope.ApproveButtonContent(
    processing: MutableState<Boolean>,
) {
    if (processing.value) {
        // Fixed 20 dp size with a 2 dp stroke keeps the spinner compact inside the button.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            text = "\u540c\u610f",
            color = Color.White,
            fontSize = 16.sp,
        )
    }
}
