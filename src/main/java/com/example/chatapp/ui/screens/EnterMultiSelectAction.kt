/*
 * Starts multi-select mode from one message by turning the mode flag on and making that message
 * the only selection.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class EnterMultiSelectAction(
    private val message: Message,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        isMultiSelectMode.value = true
        // This replaces any earlier selection rather than adding to it.
        selectedMessages.value = setOf(message.id)
    }
}
