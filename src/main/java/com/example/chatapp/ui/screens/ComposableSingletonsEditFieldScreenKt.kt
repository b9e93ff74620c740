package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable单例类 - 编辑字段界面中不捕获外部状态的composable lambda
 */
internal object `ComposableSingletons$EditFieldScreenKt` {
    // 文件: EditFieldScreen.kt - 编辑字段界面

    // 按钮内容 - "保存"，16sp粗体
    internal var saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // 按钮内容 - "保存"，17sp粗体
    internal var largeSaveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // 标签文本 "手机号"
    internal var phoneLabel: @Composable () -> Unit = {
        Text(text = "手机号")
    }

    // 提示文本 "请输入11位手机号"
    internal var phonePlaceholder: @Composable () -> Unit = {
        Text(text = "请输入11位手机号")
    }

    // 标签文本 "验证码"
    internal var codeLabel: @Composable () -> Unit = {
        Text(text = "验证码")
    }

    // 提示文本 "请输入6位验证码"
    internal var codePlaceholder: @Composable () -> Unit = {
        Text(text = "请输入6位验证码")
    }

    // 按钮内容 - "保存"，16sp粗体（与saveButtonLabel相同）
    internal var otherSaveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
