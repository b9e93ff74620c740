package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 群聊备注编辑界面中不捕获外部状态的composable lambda单例
 */
internal object `ComposableSingletons$EditGroupRemarkScreenKt` {
    // 文件: EditGroupRemarkScreen.kt - 编辑群聊备注界面

    // 占位符文本composable lambda - 显示输入框占位符提示
    internal var remarkPlaceholder: @Composable () -> Unit = {
        Text(text = "请输入群聊备注")
    }

    // 保存按钮composable lambda
    internal var saveButtonLabel: @Composable () -> Unit = {
        // 保存按钮文本 - 白色、粗体、居中的"保存"文字
        Text(
            text = "保存",  // 按钮文本
            modifier = Modifier
                .fillMaxWidth()  // 填充最大宽度
                .padding(vertical = 14.dp),  // 垂直边距
            color = Color.White,     // 白色文字
            fontSize = 16.sp,        // 16sp字体大小
            fontWeight = FontWeight.Bold,  // 粗体字体
            textAlign = TextAlign.Center   // 居中对齐
        )
    }
}
