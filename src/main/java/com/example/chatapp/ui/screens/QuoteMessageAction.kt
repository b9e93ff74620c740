/*
 * Sets the pending quote to a snapshot of the chosen message, then opens the soft keyboard so the
 * user can type a reply.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage

internal class QuoteMessageAction(
    private val message: Message,
    private val keyboardController: SoftwareKeyboardController?,
    private val quoteMessage: MutableState<QuoteMessage?>,
) : () -> Unit {
    override fun invoke() {
        quoteMessage.value = QuoteMessage(
            message.id, message.content, message.senderId,
            if (message.isSelf) "我" else message.senderName,
            message.isSelf,
        )
        // Without a keyboard controller, the quote is still set.
        keyboardController?.show()
    }
}
