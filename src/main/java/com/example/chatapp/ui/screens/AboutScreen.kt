/*
 * Builds the About page: a top bar, the installed version, and a card of actions. The update-check
 * state lives here and is handed to AboutCard: isCheckingUpdate, latestVersion, showUpdateDialog
 * and the versionInfo text. AppUpdateDialog appears only once latestVersion holds a value and
 * showUpdateDialog is true, so whatever fills them must set both.
 */
package com.example.chatapp.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.example.chatapp.R
import com.example.chatapp.network.dto.VersionInfoDTO
import com.example.chatapp.ui.components.AppUpdateDialog

/**
 * 关于我们：应用名与版本、检查更新、用户协议 / 隐私政策 / 联系我们。
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onCustomerService: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Package info is read once per composition through remember, with no extra flags.
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    // The long version code is narrowed to Int before it is passed to AboutCard.
    val localVersionCode = remember { PackageInfoCompat.getLongVersionCode(packageInfo).toInt() }
    // versionName can be null, and in that case the page shows "1.0.0".
    val currentVersionName = remember { mutableStateOf(packageInfo.versionName ?: "1.0.0") }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val latestVersion = remember { mutableStateOf<VersionInfoDTO?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // The status line starts as the current version and is handed to AboutCard as a mutable state.
    val versionInfo = remember { mutableStateOf("当前版本 v${currentVersionName.value}") }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                AboutTopBarContent(onBack)
            }
            AboutVersionContent(currentVersionName)
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                AboutCard(
                    localVersionCode,
                    onUserAgreement,
                    onPrivacyPolicy,
                    onCustomerService,
                    isCheckingUpdate,
                    latestVersion,
                    showUpdateDialog,
                    versionInfo
                )
            }
        }
    }

    // The value is copied into a local val so that the null check smart-casts inside the lambdas
    // below.
    val latest = latestVersion.value
    if (showUpdateDialog.value && latest != null) {
        AppUpdateDialog(
            versionInfo = latest,
            onDismiss = { showUpdateDialog.value = false },
            onDownload = {
                // 用浏览器打开下载地址
                if (latest.download_url.isNotEmpty()) {
                    // With an empty download_url no browser is opened. In that case a non-forced
                    // dialog just closes, and a forced one stays open.
                    try {
                        // NEW_TASK lets a plain Context start the activity. If no app can handle
                        // the URL, the exception is swallowed and the dialog logic below still
                        // runs.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.download_url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                    }
                }
                if (!latest.is_force) showUpdateDialog.value = false
            }
        )
    }
}

/** 关于页的一行链接：标题 + 箭头。 */
@Composable
internal fun AboutItem(title: String, onClick: () -> Unit) {
    // The whole row is clickable. Padding is applied after clickable, so the touch area includes
    // the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight pushes the arrow icon to the far end of the row.
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}
