/*
 * Shows a fixed notice that a feature needs membership. Confirm runs onConfirm and cancel runs
 * onDismiss. Because onConfirm defaults to onDismiss, a caller that passes nothing for it gets a
 * confirm button that only closes the dialog.
 */
package com.example.chatapp.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 会员专属功能提示：确认去开通会员，取消关闭。
 */
@Composable
fun MemberRequiredDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = onDismiss
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("会员专属") },
        text = { Text("该功能仅限会员使用，开通会员后即可使用") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("开通会员") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
