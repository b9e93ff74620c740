/*
 * Requests an SMS code for changing the phone number, shows a toast with the outcome and reports
 * it to onResult.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

// 傳送手機號驗證碼
private suspend fun sendPhoneCode(
    phone: String,
    context: Context,
    onResult: (Boolean) -> Unit
) {
    val result = UserRepository.sendSmsCode(
        phone,
        "change_phone"  // 驗證碼用途：更換手機號
    )
    // Toast.makeText needs a Looper thread, so callers must resume on the main thread.
    when (result) {
        is Result.Success -> {
            Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
            onResult(true)
        }

        is Result.Error -> {
            // The repository's error message is shown to the user as it is.
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            onResult(false)
        }
    }
}
