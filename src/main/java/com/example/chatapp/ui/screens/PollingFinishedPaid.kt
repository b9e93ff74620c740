/*
 * Ends polling once payment is confirmed paid, then closes the pay dialog and shows the result
 * dialog as a success.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

suspend fun pollingFinishedPaid(
    isPolling: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    isPolling.value = false
    showPayDialog.value = false
    paySuccess.value = true
    showResultDialog.value = true
}
