/*
 * Lets any tap inside the pointer input area dismiss the burned-message preview by clearing the
 * shared preview state to null.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.chatapp.data.Message

suspend fun PointerInputScope.detectBurnTap(
    burnedPreviewMessage: MutableState<Message?>
) {
    detectTapGestures(
        onTap = {
            burnedPreviewMessage.value = null
        }
    )
}
