/*
 * Holds fixed composable lambdas as singleton values, so each one is created once and reused
 * rather than rebuilt as a new lambda. themedApp is the full app content, and the two text lambdas
 * show startup and load failure messages across the whole screen.
 */
package com.example.chatapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.chatapp.ui.theme.ChatAppTheme

internal object ComposableSingletonsMainActivityKt {
    val chatAppContent: @Composable () -> Unit = {
        ChatApp()
    }

    /**
     * Uses the theme's background color, so it must be composed inside ChatAppTheme, which
     * themedApp does.
     */
    val backgroundSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = chatAppContent
        )
    }

    /**
     * Nesting order is themedApp → backgroundSurface → chatAppContent: the theme wraps a
     * full-screen background Surface, which hosts ChatApp.
     */
    val themedApp: @Composable () -> Unit = {
        ChatAppTheme(
            content = backgroundSurface
        )
    }

    // 错误提示 Composable lambda 常量
    val startFailedText: @Composable () -> Unit = {
        Text(
            text = "应用启动异常，请重启应用",
            modifier = Modifier.fillMaxSize()
        )
    }
    
    /**
     * Same layout as startFailedText, with different wording for the load failure message.
     */
    val loadFailedText: @Composable () -> Unit = {
        Text(
            text = "应用加载失败，请重启",
            modifier = Modifier.fillMaxSize()
        )
    }
}
