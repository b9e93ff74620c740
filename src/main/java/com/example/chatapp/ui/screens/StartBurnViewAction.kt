/*
 * Adapts startBurnView to a one-argument message callback by binding the coroutine scope, the
 * preview state and the countdown state, so the screen can pass it wherever a message handler is
 * expected.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

internal class StartBurnViewAction(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>,
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        startBurnView(
            scope, burnPreviewMessage, burnCountdown, msg,
        )
    }
}
