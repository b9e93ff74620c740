/*
 * Shows a different fixed message as a short toast.
 */
package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast

internal fun showRecordTooShortToast(context: Context) {
    Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show()
}
