/*
 * Hands only this message's id to the caller's forward callback.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

private class ForwardMessageAction(
    private val onForward: (String) -> Unit,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        onForward(message.id)
    }
}
