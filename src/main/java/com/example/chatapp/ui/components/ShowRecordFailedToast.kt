/*
 * Shows a fixed message as a short toast in the given context.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast

internal fun showRecordFailedToast(context: Context) {
    Toast.makeText(context, "录音启动失败，请检查麦克风权限", Toast.LENGTH_SHORT).show()
}
