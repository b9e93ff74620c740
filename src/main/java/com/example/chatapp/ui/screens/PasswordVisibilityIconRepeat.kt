/*
 * Draws the same open or closed 20dp eye icon from the shared visibility flag that it is given.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

class PasswordVisibilityIconRepeat(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val iconRes = if (passwordVisible.value) R.drawable.ic_eye_open else R.drawable.ic_eye_close
        // Color.Unspecified keeps the drawable's own colors, and the null contentDescription gives
        // screen readers no label for the icon.
        Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
    }
}
