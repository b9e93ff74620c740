package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 忘记密码界面中不捕获外部状态的composable lambda单例
 */
internal object ComposableSingletonsForgotPasswordScreenKt5 {
    // 验证码输入框的占位符提示，显示"请输入验证码"
    internal var codePlaceholder: @Composable () -> Unit = {
        Text(text = "请输入验证码")
    }
}
