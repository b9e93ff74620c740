/*
 * Shows a dialog offering the update described by a VersionInfoDTO. When is_force is true, back
 * press, tapping outside and onDismissRequest all do nothing and no dismiss button is drawn, so
 * onDownload is the only way to act on the dialog.
 */
package com.example.chatapp.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import com.example.chatapp.network.dto.VersionInfoDTO

/**
 * 启动时发现新版本的提示：显示版本号与更新说明；强制更新时不能关闭。
 */
@Composable
fun AppUpdateDialog(
    versionInfo: VersionInfoDTO,
    onDismiss: () -> Unit,
    onDownload: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!versionInfo.is_force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !versionInfo.is_force, dismissOnClickOutside = !versionInfo.is_force),
        title = { Text("发现新版本 ${versionInfo.version_name}") },
        text = { Text(versionInfo.update_log.ifEmpty { "有新版本可用，建议立即更新" }) },
        confirmButton = { TextButton(onClick = onDownload) { Text("立即更新") } },
        dismissButton = if (versionInfo.is_force) null else {
            { TextButton(onClick = onDismiss) { Text("稍后再说") } }
        }
    )
}
