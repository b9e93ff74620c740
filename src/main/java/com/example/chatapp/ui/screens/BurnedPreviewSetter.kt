/*
 * Writes each received message into a shared Compose state, replacing whatever burned preview it
 * held before.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class BurnedPreviewSetter(
    private val burnedPreviewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        burnedPreviewMessage.value = msg
    }
}
