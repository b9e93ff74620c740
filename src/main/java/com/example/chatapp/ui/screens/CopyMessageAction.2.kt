/*
 * Copies one message's text to the system clipboard as plain text and then shows a short
 * confirmation toast.
 */
package com.example.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Message

private class CopyMessageAction(
    private val context: Context,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the content string goes to the clipboard; the clip label is fixed.
        clipboard.setPrimaryClip(ClipData.newPlainText("消息", message.content))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
