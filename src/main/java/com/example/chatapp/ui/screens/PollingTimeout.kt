/*
 * Clears isPolling, then shows a short fixed toast, which needs a Looper thread such as the main
 * thread.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun pollingTimeout(context: Context, isPolling: MutableState<Boolean>) {
    isPolling.value = false
    Toast.makeText(context, "支付超时，请重新下单", Toast.LENGTH_SHORT).show()
}
