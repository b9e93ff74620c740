/*
 * Wraps a forward callback so that, when invoked, it receives the bound message's id.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

internal class ForwardMessageAction(
    private val onForward: (String) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        onForward(message.id)
    }
}
