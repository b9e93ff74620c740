/*
 * Reports the current order as paid to UserRepository, then closes the pay dialog and opens the
 * result dialog. paySuccess shows whether the server call succeeded.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.OrderDTO

suspend fun confirmPayPaid(order: MutableState<OrderDTO?>, showPayDialog: MutableState<Boolean>, paySuccess: MutableState<Boolean>, showResultDialog: MutableState<Boolean>) {
    // The order state must hold an order here, or the non-null assertion throws.
    val orderId = order.value!!.order_id
    when (UserRepository.confirmPayResult(orderId, true)) {
        is Result.Success -> {
            showPayDialog.value = false
            paySuccess.value = true
            showResultDialog.value = true
        }
        is Result.Error -> {
            showPayDialog.value = false
            paySuccess.value = false
            showResultDialog.value = true
        }
    }
}
