/*
 * Puts the given message into the preview state and, being private, is usable only within this
 * file.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

private class SetPreviewMessage(
    private val previewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        previewMessage.value = msg
    }
}
