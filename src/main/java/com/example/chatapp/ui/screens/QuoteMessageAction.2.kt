/*
 * Builds a quote from a group message and stores it in shared state, replacing any earlier quote.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage

internal class GroupQuoteMessageAction(
    private val message: Message,
    private val friendRemarks: MutableState<Map<String, String>>,
    private val quoteMessage: MutableState<QuoteMessage?>
) : () -> Unit {
    override fun invoke() {
        // A remark stored for the sender id wins over the name carried in the message; with no
        // entry, senderName is used.
        val name = friendRemarks.value[message.senderId] ?: message.senderName
        quoteMessage.value = QuoteMessage(
            id = message.id,
            content = message.content,
            senderId = message.senderId,
            senderName = name,
            isSelf = message.isSelf
        )
    }
}
