/*
 * Sends the form's phone, code and new password to UserRepository.resetPassword and writes the
 * outcome back into the shared states.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository

/**
 * Must run in a coroutine. It only ever clears isLoading, so the flag stays true until
 * resetPassword returns.
 */
internal suspend fun resetPasswordRequest(
    phone: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    isLoading: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
) {
    when (val result = UserRepository.resetPassword(phone.value, code.value, newPassword.value)) {
        is Result.Success -> {
            isLoading.value = false; showSuccessDialog.value = true
        }
        is Result.Error -> {
            // The repository's message is shown as the error, and the success dialog flag is left
            // unchanged.
            errorMessage.value = result.message; isLoading.value = false
        }
    }
}
