/*
 * Pays for a membership plan and only treats it as active once the server confirms. PayScreen owns
 * all state as remembered holders, renders the page through PayScreenBody, and shows two dialogs:
 * one holding the QR code or a manual confirmation for the pending order, and one holding the
 * result. generateQRCode turns a string into a 512×512 bitmap, and PayQrPoll shows it, then counts
 * down and polls membership until the paid expiry changes or time runs out. Back, switching
 * payment method and both buttons of the pay dialog cancel the job held in pollingJob, and the
 * DisposableEffect hands that holder to PollingJobDisposable.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.OrderDTO
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 扫码支付等待到账的最长秒数 */
private const val PAY_QR_TIMEOUT_SECONDS = 300

/**
 * 支付页：所选套餐、支付方式、确认支付；扫码/确认弹窗与支付结果弹窗。
 * 会员只在服务端确认订单已付后才显示为开通。
 */
@Composable
fun PayScreen(
    plan: String,
    onBack: () -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the running poll so any of the buttons can cancel it; PayQrPoll cancels an older job
    // before storing a new one.
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    val isPolling = remember { mutableStateOf(false) }
    // The keys "alipay" and "wechat_native" match the two options listed in the payment card.
    val selectedPayment = remember { mutableStateOf("alipay") }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isPaying = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val order = remember { mutableStateOf<OrderDTO?>(null) }
    val paySuccess = remember { mutableStateOf(false) }
    val showResultDialog = remember { mutableStateOf(false) }
    val showPayDialog = remember { mutableStateOf(false) }
    // Seconds left, counted down from PAY_QR_TIMEOUT_SECONDS (300) and shown in the QR dialog.
    val pollTimer = remember { mutableStateOf(0) }
    // 与会员页的套餐价格一致
    val planName = if (plan == "yearly") "年度会员" else "月度会员"
    // Display text only; any plan other than "yearly" is shown as the monthly plan at 9.9.
    val planPrice = if (plan == "yearly") "99" else "9.9"

    // Keyed on Unit, so the disposable is created once and its onDispose runs when PayScreen
    // leaves composition.
    DisposableEffect(Unit) { PollingJobDisposable(pollingJob) }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        // Built in each recomposition from the state holders themselves and rendered through
        // Content().
        PayScreenBody(
            onBack, pollingJob, isPolling, planName, planPrice, selectedPayment, qrBitmap, isLoading, isPaying,
            scope, plan, context, errorMsg, order, paySuccess, showResultDialog, showPayDialog, pollTimer
        ).Content()
    }

    // 扫码支付 / 手动确认：确认时由服务端回答订单是否已付
    if (showPayDialog.value && order.value != null) {
        // onDismissRequest does nothing, so tapping outside or pressing back cannot close the
        // dialog; both buttons stop polling before their server call, the confirm one asking
        // whether the order was paid and the cancel one closing the dialog first.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (qrBitmap.value != null) "微信扫码支付" else "确认支付结果") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    // The QR image and countdown show only while a bitmap exists; otherwise the
                    // dialog is a plain manual confirmation, and the title switches with it.
                    qrBitmap.value?.let { bmp ->
                        Image(bitmap = bmp.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.size(200.dp))
                        if (isPolling.value) {
                            Text("等待支付结果… ${pollTimer.value}秒", color = Color(0xFF999999), fontSize = 12.sp)
                        }
                    }
                    // orEmpty covers a null order_id; the dialog itself only renders while order
                    // is non-null.
                    Text("订单号：${order.value?.order_id.orEmpty()}", color = Color(0xFF666666), fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pollingJob.value?.cancel()
                    isPolling.value = false
                    scope.launch { confirmPayPaid(order, showPayDialog, paySuccess, showResultDialog) }
                }) { Text("我已完成支付", color = Color(0xFF07C160)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pollingJob.value?.cancel()
                    isPolling.value = false
                    showPayDialog.value = false
                    scope.launch { confirmPayUnpaid(order) }
                }) { Text("取消支付", color = Color(0xFF999999)) }
            }
        )
    }

    // onSuccess runs only from the confirm button and only after a success, so closing a success
    // result by tapping outside does not call it.
    if (showResultDialog.value) {
        AlertDialog(
            onDismissRequest = { showResultDialog.value = false },
            title = { Text(if (paySuccess.value) "支付成功" else "支付失败") },
            text = { Text(if (paySuccess.value) "会员已开通" else "订单未支付，请重新支付") },
            confirmButton = {
                TextButton(onClick = {
                    showResultDialog.value = false
                    if (paySuccess.value) onSuccess()
                }) { Text("确定", color = Color(0xFF07C160)) }
            }
        )
    }
}

/** 顶部栏：返回时停止轮询 */
@Composable
internal fun PayScreenSurfaceContent(onBack: () -> Unit, pollingJob: MutableState<Job?>, isPolling: MutableState<Boolean>) {
    // Stops the countdown and clears isPolling before navigating back.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            text = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable {
                    pollingJob.value?.cancel()
                    isPolling.value = false
                    onBack()
                },
            color = Color.White,
            fontSize = 15.sp
        )
        Text("支付", modifier = Modifier.align(Alignment.Center), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** 订阅信息卡片内容 */
@Composable
internal fun PayScreenPlanCardContent(planName: String, planPrice: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(planName, color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("¥$planPrice", color = Color(0xFFFF6B35), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** 支付方式卡片内容：切换方式时停止正在进行的扫码轮询 */
@Composable
internal fun PayScreenPaymentCardContent(
    selectedPayment: MutableState<String>,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("支付方式", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Each key/label pair becomes one row; the whole row is clickable and the RadioButton has
        // onClick = null, so it only mirrors the selection.
        listOf("alipay" to "支付宝", "wechat_native" to "微信支付").forEach { (key, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the current method does nothing; switching stops polling and
                        // drops the QR, so a code made for the old method is not shown.
                        if (selectedPayment.value != key) {
                            pollingJob.value?.cancel()
                            isPolling.value = false
                            qrBitmap.value = null
                            selectedPayment.value = key
                        }
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, modifier = Modifier.weight(1f), color = Color(0xFF333333), fontSize = 15.sp)
                RadioButton(
                    selected = selectedPayment.value == key,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF07C160))
                )
            }
        }
    }
}

/** 把微信 Native 支付的 code_url 画成二维码 */
fun generateQRCode(content: String, onGenerated: (Bitmap) -> Unit) {
    // Fixed 512×512 size; pixel i is read from x = i % 512, y = i / 512, so i = 513 maps to (1,
    // 1).
    val size = 512
    // encode can throw for content it cannot encode, and that exception propagates to the caller.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // Set modules become opaque black and others opaque white, laid out row by row as createBitmap
    // expects.
    val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    onGenerated(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
}

/**
 * 展示二维码并轮询到账：会员的付费到期时间变化即为订单已付（只查询，不上报支付结果）；
 * 超时后停止轮询。
 */
suspend fun PayQrPoll(
    bitmap: Bitmap,
    qrBitmap: MutableState<Bitmap?>,
    showPayDialog: MutableState<Boolean>,
    order: MutableState<OrderDTO?>,
    scope: CoroutineScope,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    pollTimer: MutableState<Int>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>,
    context: Context
) {
    // The QR and the dialog flag are set before the order check, so with a null order the dialog
    // still stays hidden (it needs an order) and no polling starts.
    qrBitmap.value = bitmap
    showPayDialog.value = true
    if (order.value == null) return
    // Baseline paid expiry, read once; if it can't be read (an error or null), the loop still
    // counts down but never checks membership.
    val before = (UserRepository.getMembership() as? Result.Success)?.data?.paid_member_expire
    // The older poll is cancelled before the holder is overwritten, so only one countdown started
    // here runs at a time.
    pollingJob.value?.cancel()
    isPolling.value = true
    pollTimer.value = PAY_QR_TIMEOUT_SECONDS
    pollingJob.value = scope.launch {
        // One tick per second; membership is fetched when the remaining count is a multiple of 3,
        // so from 300 the checks fall at 297, 294, … 3 and 0, 100 checks in all.
        while (pollTimer.value > 0) {
            delay(1000)
            pollTimer.value -= 1
            if (before != null && pollTimer.value % 3 == 0) {
                val now = UserRepository.getMembership()
                // Any change from the baseline, including to null, counts as paid, while error
                // results are skipped until the next check.
                if (now is Result.Success && now.data.paid_member_expire != before) {
                    pollingFinishedPaid(isPolling, showPayDialog, paySuccess, showResultDialog)
                    return@launch
                }
            }
        }
        // Reached only when the count reaches 0 without a change; cancelling the job ends the
        // coroutine at a suspension point before this line.
        pollingTimeout(context, isPolling)
    }
}
