package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 忘记密码界面中不捕获外部状态的composable lambda单例
 */
internal object ComposableSingletonsForgotPasswordScreenKt2 {
    // 手机号输入框的占位符提示，显示"请输入注册手机号"
    internal var phonePlaceholder: @Composable () -> Unit = {
        Text(text = "请输入注册手机号")
    }
}
