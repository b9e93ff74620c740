package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 忘记密码界面中不捕获外部状态的composable lambda单例
 */
internal object ComposableSingletonsForgotPasswordScreenKt1 {
    // 手机号标签，显示"手机号"文本
    internal var phoneLabel: @Composable () -> Unit = {
        Text(text = "手机号")
    }
}
