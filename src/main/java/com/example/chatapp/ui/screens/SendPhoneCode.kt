package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * Sends the phone value as it is, with no check here; an empty string is still sent.
 */
internal suspend fun sendPhoneCode(newPhoneState: MutableState<String>, phoneCountdownState: MutableState<Int>, toastMessageState: MutableState<String?>) {
    // The countdown starts before the request, so a second tap sends no second code, and goes
    // back to 0 on error.
    phoneCountdownState.value = 300
    val result = UserRepository.sendSmsCode(newPhoneState.value, "change_phone")
    when (result) {
        is Result.Success -> { phoneCountdownState.value = 300; toastMessageState.value = "验证码已发送" }
        is Result.Error -> { phoneCountdownState.value = 0; toastMessageState.value = result.message }
    }
}
