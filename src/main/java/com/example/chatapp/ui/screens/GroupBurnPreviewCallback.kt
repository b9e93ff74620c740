package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

internal class GroupBurnPreviewCallback(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>
) : (Message) -> Unit {
    /**
     * Adapts startGroupBurnView to a one-argument callback, with scope and both states fixed at
     * construction.
     */
    override fun invoke(msg: Message) {
        startGroupBurnView(scope, burnPreviewMessage, burnCountdown, msg)
    }
}
