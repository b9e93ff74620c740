/*
 * Builds an invite-friends page that loads invitation stats and a QR code image when it opens. It
 * shows them in cards with the reward status, a copy action and the activity rules. InviteScreen
 * creates each piece of state as a MutableState holder and passes the holders to loadAll and the
 * card builders, so every writer updates the values the cards read. loadAll starts two independent
 * coroutines, one per request, each with its own loading flag and error text.
 */
package com.example.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.InvitationStatsDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Retry label drawn in a RowScope; lambda2 draws the identical text.
 */
private val lambda1: @Composable RowScope.() -> Unit = {
    Text("重试", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

}
private val lambda2: @Composable RowScope.() -> Unit = {
    Text("重试", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

}
private val lambda3: @Composable RowScope.() -> Unit = {
    Text("复制链接", color = Color.White, fontWeight = FontWeight.SemiBold)

}
/**
 * Rules card body: a title, a 12 dp gap, then five RuleLine entries. It is passed to the last Card
 * as its ColumnScope content.
 */
private val lambda4: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("活动规则", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

            Spacer(modifier = Modifier.height(12.dp))

            RuleLine("1. 通过邀请链接/二维码完成注册的用户，自动与您绑定邀请关系。")
            RuleLine("2. 被邀请人完成充值开通会员后，计入您的邀请有效人数。")
            RuleLine("3. 有效人数 ≥ 3 人时，系统自动为您开通会员资格。")
            RuleLine("4. 当已邀请的付费会员过期导致有效人数 < 3 时，系统自动关闭您的奖励会员。")
            RuleLine("5. 每人仅能绑定一位邀请人，不可更改。")
    }

}

/**
 * 邀请好友页：邀请统计、奖励状态、邀请二维码与邀请码、邀请链接（复制链接/邀请码）、活动规则。
 */
@Composable
fun InviteScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading and errorMsg belong to the stats request, and qrLoading and qrError to the QR
    // request, so each card can show its own state.
    val loading = remember { mutableStateOf(false) }
    val qrLoading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val qrError = remember { mutableStateOf("") }
    val stats = remember { mutableStateOf<InvitationStatsDTO?>(null) }
    // The QR image arrives as raw bytes. It stays null until a request succeeds and is reset to
    // null when one fails.
    val qrBytes = remember { mutableStateOf<ByteArray?>(null) }
    // Holds the last "…已复制" tip written by copyText.
    val copyTip = remember { mutableStateOf("") }

    // Keyed on Unit, so both requests start once when the page enters composition; loadAll returns
    // right after launching them.
    LaunchedEffect(Unit) { scope.loadAll(loading, qrLoading, errorMsg, qrError, stats, qrBytes) }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(
                    "返回",
                    modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onNavigateBack),
                    color = Color(0xFF333333),
                    fontSize = 15.sp
                )
                Text("邀请好友", modifier = Modifier.align(Alignment.Center), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val cardColors = CardDefaults.cardColors(containerColor = Color.White)
            // The red error card appears only while the stats request has left an error message.
            if (errorMsg.value.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    InviteScreenRowContent(errorMsg, scope, loading, qrLoading, qrError, stats, qrBytes)()
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = cardColors) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("邀请奖励", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // 有效人数达到 3 人即开通奖励会员（见活动规则）
                    val remain = (3 - (stats.value?.paid_member_count ?: 0)).coerceAtLeast(0)
                    // remain is how many paid members are still needed: a count of 1 gives 2, 5
                    // gives 0 after coerceAtLeast, and missing stats give 3. The badge is green
                    // only when invite_reward_on is true, and pale yellow otherwise, including
                    // while stats are null.
                    Box(
                        modifier = Modifier.background(
                            if (stats.value?.invite_reward_on == true) Color(0xFF07C160) else Color(0xFFFFE8A3),
                            RoundedCornerShape(14.dp)
                        )
                    ) {
                        InviteRewardLabel(remain, stats)()
                    }
                }
                inviteStatsContent(stats)()
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = cardColors) {
                with(InviteScreenCardContent(qrLoading, qrBytes, qrError, scope, loading, errorMsg, stats)) { invoke() }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = cardColors) {
                InviteCardContent(loading, stats, context, copyTip)
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = cardColors, content = lambda4)
        }
    }
}

/** 重试按钮文案 */
@Composable
internal fun RowScope.InviteScreenButtonLabel() = lambda1()

/** 同时加载邀请统计和邀请二维码，各自记录加载中与错误 */
internal fun CoroutineScope.loadAll(
    loading: MutableState<Boolean>,
    qrLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    qrError: MutableState<String>,
    stats: MutableState<InvitationStatsDTO?>,
    qrBytes: MutableState<ByteArray?>
) {
    // Stats request: clears the old error first, stores either the data or the error text, and
    // clears loading after either outcome.
    launch {
        loading.value = true
        errorMsg.value = ""
        when (val result = UserRepository.getInviteStats()) {
            is Result.Success -> stats.value = result.data
            is Result.Error -> errorMsg.value = result.message
        }
        loading.value = false
    }
    // The QR request runs in its own coroutine, so a failure of one request does not stop the
    // other; 512 is passed to getInviteQRCodeBytes.
    launch {
        qrLoading.value = true
        qrError.value = ""
        when (val result = UserRepository.getInviteQRCodeBytes(512)) {
            is Result.Success -> qrBytes.value = result.data
            is Result.Error -> {
                // A failed QR request also drops any earlier image, so no old QR code stays on
                // screen after a later failure.
                qrBytes.value = null
                qrError.value = result.message
            }
        }
        qrLoading.value = false
    }
}

/** 复制到剪贴板，并提示“某某已复制” */
internal fun copyText(context: Context, copyTip: MutableState<String>, text: String, label: String) {
    // The label names both the clip and the tip: label "邀请码" gives "邀请码已复制". copyTip changes only
    // after the clip is set.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    copyTip.value = "${label}已复制"
}

/** 活动规则的一行 */
@Composable
private fun RuleLine(text: String) {
    // Each rule line is grey 13 sp text with 8 dp of space below it.
    Text(text, modifier = Modifier.padding(bottom = 8.dp), color = Color(0xFF666666), fontSize = 13.sp)
}
