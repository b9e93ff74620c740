/*
 * Flips one message's membership in the multi-select set.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class ToggleMessageSelectionAction(
    private val message: Message,
    private val selectedMessages: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned each time. For example, toggling b in {a, b} gives {a}, and
        // toggling c gives {a, b, c}.
        selectedMessages.value = if (selectedMessages.value.contains(message.id)) {
            selectedMessages.value - message.id
        } else {
            selectedMessages.value + message.id
        }
    }
}
