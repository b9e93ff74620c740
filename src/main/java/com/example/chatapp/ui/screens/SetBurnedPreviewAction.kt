/*
 * Stores the given message as the burned-message preview, replacing any previous one.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

private class SetBurnedPreviewAction(
    private val burnedPreviewMessage: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        burnedPreviewMessage.value = msg
    }
}
