/*
 * Takes paySuccess from a pay-result response's success flag, then replaces the pay dialog with
 * the result dialog.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.dto.PayResultDTO

suspend fun manualConfirmPayResult(
    res: Result<PayResultDTO>,
    paySuccess: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    // A result that is not a Success fails this cast.
    paySuccess.value = (res as Result.Success).data.success
    showPayDialog.value = false
    showResultDialog.value = true
}
