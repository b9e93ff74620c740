/*
 * Shows tappable text that requests an SMS code for the entered phone number and then runs a
 * resend countdown. The label, color and clickability all come from the shared countdown, codeSent
 * and isLoading states. A coroutine on the caller's scope updates those states, and each change
 * recomposes the text. Failures are written to errorMessage.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 获取验证码按钮
class SendCodeButton(
    private val countdown: MutableState<Int>,
    private val codeSent: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val errorMessage: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The countdown takes priority: 42 left shows "42s". After it ends, codeSent switches the
        // label to the resend text.
        val text = when {
            countdown.value > 0 -> "${countdown.value}s"
            codeSent.value -> "重新发送"
            else -> "获取验证码"
        }
        val color = when {
            countdown.value > 0 || isLoading.value -> Color(0xFFCCCCCC)
            else -> Color(0xFF07C160)
        }

        fun sendCode() {
            // This repeats the enabled check, so a tap during loading or the countdown does
            // nothing.
            if (countdown.value > 0 || isLoading.value) return
            // Only the length is checked, so any 11-character string passes.
            if (phone.value.length != 11) {
                errorMessage.value = "请输入正确的11位手机号"
                return
            }
            isLoading.value = true
            scope.launch {
                // finally clears isLoading even if the call throws. A thrown exception skips the
                // countdown.
                val result = try { UserRepository.sendSmsCode(phone.value, "forgot") } finally { isLoading.value = false }
                when (result) {
                    is Result.Success -> {
                        countdown.value = 60
                        codeSent.value = true
                    }
                    is Result.Error -> {
                        errorMessage.value = result.message
                        // On an error the countdown stays at 0, so the text becomes clickable
                        // again at once.
                        return@launch
                    }
                }
                // This counts 60 down to 0 in one-second steps. Cancelling the scope stops the
                // loop partway.
                while (countdown.value > 0) {
                    delay(1000)
                    countdown.value--
                }
            }
        }

        val enabled = countdown.value == 0 && !isLoading.value
        Text(text, Modifier.padding(end = 12.dp).clickable(enabled = enabled) { sendCode() }, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
