/*
 * Marks a manually confirmed payment successful and swaps the pay dialog for the result dialog,
 * with no network call.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

suspend fun manualConfirmPayApproved(
    paySuccess: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    paySuccess.value = true
    showPayDialog.value = false
    showResultDialog.value = true
}
