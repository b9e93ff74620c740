/*
 * Writes each received message into a shared Compose state, replacing the preview message held
 * before.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class PreviewMessageSetter(
    private val previewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        previewMessage.value = msg
    }
}
