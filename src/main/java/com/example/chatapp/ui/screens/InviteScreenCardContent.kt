/*
 * Renders the QR code and invite code section of the invite card inside a caller's Column, driven
 * entirely by MutableState holders passed in through the constructor. The QR box shows one of
 * three states: a spinner while qrLoading is true, the decoded image once qrBytes is set, or an
 * error panel with a retry button. Retry runs loadAll on the supplied scope with these same
 * holders, so its results land in the values this card reads and trigger recomposition. Below the
 * box, a line shows the invite code, or a loading text during a first load.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.InvitationStatsDTO
import kotlinx.coroutines.CoroutineScope


internal class InviteScreenCardContent(
    private val qrLoading: MutableState<Boolean>, 
    private val qrBytes: MutableState<ByteArray?>, 
    private val qrError: MutableState<String>, 
    private val scope: CoroutineScope, 
    private val loading: MutableState<Boolean>, 
    private val errorMsg: MutableState<String>, 
    private val stats: MutableState<InvitationStatsDTO?>
) {
/**
 * As an extension on ColumnScope, this can only be invoked from inside a Column content block,
 * where the inner Column becomes one child.
 */
@androidx.compose.runtime.Composable
    operator fun ColumnScope.invoke() {
        // 二维码 + 邀请码
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "扫码注册，绑定邀请关系",
                color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(16.dp))
            // 二维码
            Box(
                Modifier.size(200.dp).background(Color(0xFFF6F6F6), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Branch order matters: qrLoading is checked first, so the spinner replaces the
                // image even if bytes from an earlier load remain in qrBytes.
                when {
                    qrLoading.value -> CircularProgressIndicator(
                        Modifier.size(32.dp), color = Color(0xFF07C160), strokeWidth = 2.dp
                    )
                    qrBytes.value != null -> {
                        val bmp = qrBytes.value!!
                        // decodeByteArray returns null when the bytes are not a decodable image,
                        // which leads to the parse-failure text rather than an exception.
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bmp, 0, bmp.size)
                        if (bitmap != null) {
                            androidx.compose.foundation.Image(
                                bitmap = bitmap.asImageBitmap(), contentDescription = "邀请二维码",
                                modifier = Modifier.fillMaxSize().padding(8.dp),
                                contentScale = androidx.compose.ui.layout.ContentScale.Fit
                            )
                        } else {
                            Text("二维码解析失败", color = Color(0xFFFF3B30), fontSize = 13.sp)
                        }
                    }
                    else -> {
                        // Reached when not loading and qrBytes is null, meaning the load failed or
                        // produced no bytes.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("二维码加载失败", color = Color(0xFFFF3B30), fontSize = 13.sp)
                            val err = qrError.value
                            // The error detail line and its spacer appear only when qrError holds
                            // text; an empty string shows just the generic message.
                            if (err.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(err, color = Color(0xFF999999), fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            // Retry reloads everything, not only the QR code, passing the same
                            // state holders this card observes.
                            Button(onClick = { scope.loadAll(loading, qrLoading, errorMsg, qrError, stats, qrBytes) },
                                shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                                modifier = Modifier.height(32.dp)) {
                                InviteScreenButtonLabel()
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Example: loading true and stats null shows "加载中...". If stats then arrives with
            // invite_code null, the text reads "邀请码：" in grey. A reload while stats is already set
            // keeps showing the old code.
            val code = stats.value?.invite_code
            Text(
                text = if (loading.value && stats.value == null) "加载中..." else "邀请码：${code ?: ""}",
                color = if (!code.isNullOrEmpty()) Color(0xFF666666) else Color(0xFF999999), fontSize = 13.sp
            )
        }
    }
}
