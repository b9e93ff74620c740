package com.example.chatapp.network

import android.content.Context

/**
 * Stand-in for the Alipay client SDK call (the SDK is not available to this build): it opens no
 * payment and answers unpaid. An order becomes paid only when the billing service reports it to
 * the server, so membership is never granted from here.
 */
object AlipayHelper {

    data class PayResult(val success: Boolean, val message: String)

    suspend fun pay(context: Context, orderStr: String): PayResult = PayResult(false, "支付未完成")
}
