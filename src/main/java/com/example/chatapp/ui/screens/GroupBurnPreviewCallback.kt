package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

private class GroupBurnPreviewCallback(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>
) : (Message) -> Unit {
    /**
     * Adapts startBurnView to a one-argument callback, with scope and both states fixed at
     * construction.
     */
    override fun invoke(msg: Message) {
        startBurnView(scope, burnPreviewMessage, burnCountdown, msg)
    }
}
