/*
 * Callback that stores a received message string into the shared sendResult state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

internal class SendResultHandler(
    private val sendResult: MutableState<String>
) : (String) -> Unit {
    override fun invoke(msg: String) {
        sendResult.value = msg
    }
}
