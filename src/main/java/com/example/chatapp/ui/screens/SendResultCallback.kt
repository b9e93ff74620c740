/*
 * Callback that stores the latest send-result message in the given state, replacing any earlier
 * one.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 记录发送结果消息。
 */
internal class SendResultCallback(
    private val sendResult: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(msg: String) {
        sendResult.value = msg
    }
}
