/*
 * Draws the about-screen card: a check-for-update row followed by three link rows. Tapping the
 * update row sets isCheckingUpdateState to true, then launches checkForUpdate on Dispatchers.IO
 * with the caller's states. The row reads versionInfoState and isCheckingUpdateState while
 * composing, so writes to them redraw the version text and swap the spinner and arrow.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.R
import com.example.chatapp.network.dto.VersionInfoDTO

import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AboutCard(
    localVersionCode: Int,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onCustomerService: () -> Unit,
    isCheckingUpdateState: MutableState<Boolean>,
    latestVersionState: MutableState<VersionInfoDTO?>,
    showUpdateDialogState: MutableState<Boolean>,
    versionInfoState: MutableState<String>
) {
    // ==================== 检查更新项（带加载状态） ====================
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable {
                // 防止重复点击
                if (isCheckingUpdateState.value) return@clickable

                // Set before the coroutine starts, so a tap that arrives while the check is
                // running hits the guard above and is ignored. It stays true until some code
                // writes false.
                isCheckingUpdateState.value = true

                // 在协程中执行检查
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    // Receives the same MutableState objects the row reads, so whatever it writes
                    // appears in the row on the next recomposition.
                    checkForUpdate(
                        localVersionCode = localVersionCode,
                        isCheckingUpdate = isCheckingUpdateState,
                        latestVersion = latestVersionState,
                        showUpdateDialog = showUpdateDialogState,
                        versionInfo = versionInfoState
                    )
                }
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left after the trailing spinner or arrow,
        // which pushes that element to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "检查更新",
                fontSize = 16.sp
            )
            // 显示版本信息
            Text(
                text = versionInfoState.value,
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }

        // 显示加载动画或箭头
        if (isCheckingUpdateState.value) {
            // Shown in place of the arrow while the check flag is true, marking the row as busy.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color(0xFF07C160)
            )
        } else {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = "箭头",
                tint = Color(0xFF999999)
            )
        }
    }

    // The plain entries sit below the update row in the same column, each passing its callback
    // through as onClick.
    AboutItem("用户协议", onClick = onUserAgreement)
    AboutItem("隐私政策", onClick = onPrivacyPolicy)
    AboutItem("联系我们", onClick = onCustomerService)
}
