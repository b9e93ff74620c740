/*
 * Reports the current order as unpaid to UserRepository; neither outcome changes any dialog or
 * state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.OrderDTO

suspend fun confirmPayUnpaid(order: MutableState<OrderDTO?>) {
    // Needs a non-null order, like confirmPayPaid.
    val orderId = order.value!!.order_id
    when (UserRepository.confirmPayResult(orderId, false)) {
        is Result.Success -> {}
        is Result.Error -> {}
    }
}
