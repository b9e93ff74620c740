/*
 * Holds two helpers that take the chat input bar's captured state as parameters. One checks the
 * record-audio permission at call time and stores the answer in shared state. The other turns a
 * failed send result into a message refresh, a member dialog or a toast.
 */
package com.example.chatapp.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.chatapp.network.Result

// ChatInputBar 的两个局部函数，以 VoiceRecordGestureHandler 调用时的形式（捕获的状态作参数）

// 检查录音权限并记录结果
internal fun checkAudioPermission(context: Context, hasAudioPermission: MutableState<Boolean>): Boolean {
    // The permission is checked at call time on each call, so a grant or revoke made in system
    // settings is picked up.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // The result is written into caller-owned state so the UI can follow the latest answer, as
    // well as returned.
    hasAudioPermission.value = granted
    return granted
}

// 被拒收时刷新消息，需会员时弹窗，其余错误提示
internal fun handleSendResult(
    onRefreshMessages: () -> Unit,
    context: Context,
    showMemberDialog: MutableState<Boolean>,
    result: Result<*>
) {
    // Success results are ignored. Only errors lead to any action.
    if (result is Result.Error) {
        // The error is classified by substring. A message that matches both phrases takes this
        // first branch.
        if (result.message.contains("被对方拒收")) {
            onRefreshMessages()
        } else if (result.message.contains("会员")) {
            showMemberDialog.value = true
        } else {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
