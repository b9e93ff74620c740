package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

/**
 * 忘记密码界面中不捕获外部状态的composable lambda单例
 */
internal object ComposableSingletonsForgotPasswordScreenKt3 {
    // 清除按钮图标
    internal var clearIcon: @Composable () -> Unit = {
        // 显示清除按钮的图标 (ic_clear) - 灰色
        Icon(
            painter = painterResource(R.drawable.ic_clear),
            contentDescription = "清除",          // 无障碍访问描述
            modifier = Modifier.size(20.dp),     // 20.dp见方
            tint = Color(0xFF999999)             // 灰色 #FF999999
        )
    }
}
