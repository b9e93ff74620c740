/*
 * Copies a message's text content to the system clipboard as plain text and confirms with a short
 * toast, for use as a no-argument callback.
 */
package com.example.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Message

internal class CopyMessageAction(
    private val context: Context,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces whatever clip was there before; the label is only a description, and the
        // copied text is the message content.
        cm.setPrimaryClip(ClipData.newPlainText("消息", message.content))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
