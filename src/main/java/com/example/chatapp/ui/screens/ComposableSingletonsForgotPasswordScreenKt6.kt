package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 忘记密码界面中不捕获外部状态的composable lambda单例
 */
internal object ComposableSingletonsForgotPasswordScreenKt6 {
    // 新密码标签，显示"新密码"文本
    internal var newPasswordLabel: @Composable () -> Unit = {
        Text(text = "新密码")
    }
}
