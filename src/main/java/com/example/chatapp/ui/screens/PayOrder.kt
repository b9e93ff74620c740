/*
 * Creates an order for the chosen plan and payment method, then routes it by method: Alipay goes
 * through AlipayHelper.pay, native WeChat turns the returned code URL into a QR bitmap and hands
 * it to PayQrPoll, and any other case opens the pay dialog. Every outcome is written into the
 * caller's Compose state holders rather than returned, so the screen reacts to the changes.
 * isLoading is set at the start and cleared at the end, and errorMsg is reset before each attempt.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.chatapp.network.AlipayHelper
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun payOrder(
    plan: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    selectedPayment: MutableState<String>,
    order: MutableState<OrderDTO?>,
    isPaying: MutableState<Boolean>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    qrBitmap: MutableState<Bitmap?>,
    showPayDialog: MutableState<Boolean>,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    pollTimer: MutableState<Int>
) {
    isLoading.value = true
    errorMsg.value = ""

    // Suspends until the repository answers; Success carries an OrderDTO and Error carries a
    // message.
    val result = UserRepository.createOrder(plan, selectedPayment.value)

    when (result) {
        is Result.Success -> {
            val orderData = result.data
            order.value = orderData

            // Alipay needs a non-empty pay_order_str; without one this falls through to the WeChat
            // check and then to the pay dialog.
            if (selectedPayment.value == "alipay" && !orderData.pay_order_str.isNullOrEmpty()) {
                // isPaying brackets only the payment call itself, keeping the button spinner up
                // while it runs.
                isPaying.value = true
                val payResult = AlipayHelper.pay(context, orderData.pay_order_str)
                isPaying.value = false

                if (payResult.success) {
                    UserRepository.confirmPayResult(order.value!!.order_id, true)
                    // 支付宝已返回成功，无论确认结果如何都显示成功
                    paySuccess.value = true
                    showResultDialog.value = true
                } else {
                    // A failure whose message contains the cancel word only shows a short toast
                    // with no result dialog; any other failure shows the failure dialog.
                    if (payResult.message.contains("取消")) {
                        Toast.makeText(context, "已取消支付", Toast.LENGTH_SHORT).show()
                    } else {
                        paySuccess.value = false
                        showResultDialog.value = true
                    }
                }
            } else if (selectedPayment.value == "wechat_native" && !orderData.code_url.isNullOrEmpty()) {
                // The callback switches to the main dispatcher before passing the bitmap and all
                // polling state to PayQrPoll.
                generateQRCode(orderData.code_url) { bitmap ->
                    scope.launch(Dispatchers.Main) {
                        PayQrPoll(
                            bitmap,
                            qrBitmap,
                            showPayDialog,
                            order,
                            scope,
                            pollingJob,
                            isPolling,
                            pollTimer,
                            paySuccess,
                            showResultDialog,
                            context
                        )
                    }
                }
            } else {
                // Reached for any other method, or when the field the chosen method needs is null
                // or empty.
                showPayDialog.value = true
            }
        }
        is Result.Error -> {
            // Errors set the inline message and also show it as a toast; order keeps its previous
            // value.
            errorMsg.value = result.message
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }

    // Runs after every branch that completes normally, including Error.
    isLoading.value = false
}
