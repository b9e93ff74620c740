package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * Sends the phone value as it is, with no check here; an empty string is still sent.
 */
internal suspend fun sendPhoneCode(newPhoneState: MutableState<String>, phoneCountdownState: MutableState<Int>, toastMessageState: MutableState<String?>) {
    val result = UserRepository.sendSmsCode(newPhoneState.value, "change_phone")
    // The countdown is set to 300 only on success. On error only the toast changes.
    when (result) {
        is Result.Success -> { phoneCountdownState.value = 300; toastMessageState.value = "验证码已发送" }
        is Result.Error -> { toastMessageState.value = result.message }
    }
}
