/*
 * Toggles one message's id in the selected set, removing it when present and adding it when
 * absent. Each call assigns a new Set, so Compose observes the change.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class GroupMessageSelectionToggle(
    private val message: Message,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedMessages.value = if (selectedMessages.value.contains(message.id)) {
            selectedMessages.value - message.id
        } else {
            selectedMessages.value + message.id
        }
    }
}
