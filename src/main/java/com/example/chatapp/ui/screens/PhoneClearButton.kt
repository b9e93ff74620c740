/*
 * Shows a clear icon button only while the phone text is non-empty, and tapping it empties the
 * shared phone state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PhoneClearButton(phone: MutableState<String>) {
    if (phone.value.isNotEmpty()) {
        IconButton(onClick = { phone.value = "" }) { ForgotPasswordClearIcon() }
    }
}
