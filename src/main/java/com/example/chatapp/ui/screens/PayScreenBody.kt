/*
 * Lays out a payment screen in Compose as a full-height column: a green top bar, a plan summary
 * card, a payment method card, a fixed notice card, and then a pay button and an error line pushed
 * to the bottom. The class holds no state of its own. Every MutableState holder and the
 * CoroutineScope come from the caller, so the sub-composables, payOrder and this layout all read
 * and write the same instances. Content reads the loading, paying and error values directly, so a
 * change that payOrder makes to them recomposes the button and the error line.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * PayScreen 页面主体
 *
 * @param plan 订阅计划
 * @param onBack 返回回调
 */
internal class PayScreenBody(
    private val onBack: () -> Unit,
    private val pollingJobState: MutableState<Job?>,
    private val isPollingState: MutableState<Boolean>,
    private val planName: String,
    private val planPrice: String,
    private val selectedPaymentState: MutableState<String>,
    private val qrBitmapState: MutableState<Bitmap?>,
    private val isLoadingState: MutableState<Boolean>,
    private val isPayingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val plan: String,
    private val context: Context,
    private val errorMsgState: MutableState<String>,
    private val orderState: MutableState<OrderDTO?>,
    private val paySuccessState: MutableState<Boolean>,
    private val showResultDialogState: MutableState<Boolean>,
    private val showPayDialogState: MutableState<Boolean>,
    private val pollTimerState: MutableState<Int>
,
    ) {
    /**
     * Only isLoadingState, isPayingState and errorMsgState are read here. The other holders are
     * passed on unchanged to the child composables and to payOrder.
     */
    @Composable
    fun Content() {
        // The button is built as a local composable lambda and called at the end of the inner
        // column, so it is laid out in that column's scope below the weighted spacer.
        val bottomButtonContent = @Composable {
            // True while either flag is set. For example, loading=false and paying=true gives
            // true, which disables the button and shows the grey disabled container color.
            val isProcessing = isLoadingState.value || isPayingState.value
            Button(
                onClick = {
                    if (!isLoadingState.value && !isPayingState.value) {
                        // onClick checks both flags again instead of relying on enabled alone.
                        // This guards against a second tap that arrives before the disabled state
                        // has been recomposed.
                        scope.launch {
                            // payOrder runs in a coroutine launched on the caller-supplied scope.
                            // It gets that same scope and the shared holders, including the QR
                            // bitmap, dialog, polling job and timer states, so it can update them
                            // directly.
                            payOrder(
                                plan,
                                context,
                                isLoadingState,
                                errorMsgState,
                                selectedPaymentState,
                                orderState,
                                isPayingState,
                                paySuccessState,
                                showResultDialogState,
                                scope,
                                qrBitmapState,
                                showPayDialogState,
                                pollingJobState,
                                isPollingState,
                                pollTimerState
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp),
                enabled = !isProcessing,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // Receives the price and the same two progress holders that decide isProcessing.
                PayScreenButtonContent(planPrice, isLoadingState, isPayingState)
            }
        }
        // Renders nothing when the message is empty, so an empty string means no error and the
        // line takes no space.
        val bottomErrorMessage = @Composable {
            if (errorMsgState.value.isNotEmpty()) {
                Text(
                    text = errorMsgState.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    color = androidx.compose.ui.graphics.Color(0xFFFF3B30),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Stacks the top bar above the body. The body column fills the remaining height so the
        // weighted spacer has room to expand.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
// 顶部导航栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF07C160),
                shadowElevation = 4.dp
            ) {
                // The top bar receives the polling job and polling flag holders together with
                // onBack.
                PayScreenSurfaceContent(onBack, pollingJobState, isPollingState)
            }
// 主内容区域
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
// 订阅信息卡片
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // The plan card only gets plain strings, so it does not change when the states
                    // change.
                    PayScreenPlanCardContent(planName, planPrice)
                }
                Spacer(modifier = Modifier.height(16.dp))
// 支付方式卡片
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // Receives the selected payment method, the polling job and flag, and the QR
                    // bitmap. These are the same instances payOrder receives, so a choice made
                    // here is what the next payOrder call reads.
                    PayScreenPaymentCardContent(
                        selectedPaymentState,
                        pollingJobState,
                        isPollingState,
                        qrBitmapState
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The notice card's text is fixed and does not depend on any state.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = androidx.compose.ui.graphics.Color.White
                    ),
                    content = {
                        // 支付说明
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("支付说明", color = Color(0xFF333333), fontSize = 15.sp)
                            Text(
                                "支付完成后会员权益即时生效；如已付款仍未开通，请联系客服。",
                                modifier = Modifier.padding(top = 8.dp),
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }
                    }
                )
                // The weight(1f) spacer takes up whatever height is left in the inner column. This
                // keeps the pay button and the error line at the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
// 支付按钮
                bottomButtonContent()
// 错误消息
                bottomErrorMessage()
            }
        }
    }
}
