/*
 * Shows an error row with the current error message and a retry button. The screen owns the
 * mutable states, passes them in, and this class only reads errorMsg and hands the rest to
 * loadAll. Because errorMsg.value is read during composition, the row's text updates whenever that
 * state is written elsewhere.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.network.dto.InvitationStatsDTO

/** 错误信息行：错误文本 + 重新加载按钮 */
internal class InviteScreenRowContent(
    private val errorMsg: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val qrLoading: MutableState<Boolean>,
    private val qrError: MutableState<String>,
    private val stats: MutableState<InvitationStatsDTO?>,
    private val qrBytes: MutableState<ByteArray?>
) {
    @Composable
    operator fun invoke() {
        // SpaceBetween and vertical centering keep the message and the button on one line, with
        // the button pushed to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width the button does not use, so a long message
            // wraps instead of squeezing the button. It uses the same red as the button.
            Text(
                text = errorMsg.value,
                modifier = Modifier.weight(1f),
                color = androidx.compose.ui.graphics.Color(0xFFFF3B30),
                fontSize = 12.sp
            )
            // This Spacer has only a height, so inside the Row it adds no horizontal gap between
            // text and button.
            Spacer(modifier = Modifier.height(8.dp))
            // The click launches loadAll on the screen's scope with every shared state, so a retry
            // can update loading flags, errors, stats and QR bytes together. Repeated taps each
            // start a new call.
            Button(
                onClick = { scope.loadAll(loading, qrLoading, errorMsg, qrError, stats, qrBytes) },
                modifier = Modifier.height(30.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(15.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = androidx.compose.ui.graphics.Color(0xFFFF3B30)
                ),
                content = { Text(text = "重试", fontSize = 12.sp) }
            )
        }
    }
}
