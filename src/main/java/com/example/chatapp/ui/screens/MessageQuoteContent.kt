/*
 * Renders a quoted message inside a chat bubble as a sender label above up to two lines of quoted
 * text. The caller must pass a message whose quoteMessage is set, because every read here uses !!
 * and throws otherwise. Text colours switch on isSelf so the quote stays readable on either bubble
 * background.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.Message

@Composable
fun MessageQuoteContent(message: Message, isSelf: Boolean, otherName: String) {
    Column(modifier = Modifier.padding(8.dp)) {
        // Falls back to "me" or the other party's name when the quote has no sender name
        val senderName =
                message.quoteMessage!!.senderName.ifEmpty {
                    // For example, your own bubble quoting yourself, or the other party's bubble
                    // quoting someone else, both make this true.
                    if ((message.quoteMessage!!.senderId == message.senderId) == isSelf) "我" else otherName
                }
        Text(
                text = senderName,
                color = if (isSelf) Color(0xFFE0FFE0) else Color(0xFF07C160),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
        )
        // Long quotes are cut to two lines and end with an ellipsis.
        Text(
                text = message.quoteMessage!!.content,
                modifier = Modifier.padding(top = 2.dp),
                color = if (isSelf) Color(0xFFE0FFE0) else Color(0xFF666666),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
        )
    }
}
