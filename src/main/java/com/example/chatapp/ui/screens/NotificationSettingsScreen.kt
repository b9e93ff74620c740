/*
 * Shows three switches for new-message notifications: receive them, play a sound, and show message
 * details. Each switch starts from the value stored in SessionManager; every toggle updates its
 * own holder, then saves all three flags together and asks NotificationHelper to update the
 * notification channel settings.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.SessionManager
import com.example.chatapp.notification.NotificationHelper

/**
 * 新消息通知设置：开关保存在 SessionManager，声音开关同步到通知渠道。
 */
@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Each value is read once on entry; changes made elsewhere while this screen stays composed
    // are not picked up.
    val notificationEnabled = remember { mutableStateOf(SessionManager.notificationEnabled) }
    val soundEnabled = remember { mutableStateOf(SessionManager.soundEnabled) }
    val showDetail = remember { mutableStateOf(SessionManager.showDetail) }

    // Saves all three flags at once, so a switch handler must set its own holder before calling
    // this or the old value would be stored.
    fun save() {
        SessionManager.saveNotificationSettings(notificationEnabled.value, soundEnabled.value, showDetail.value)
        // Called after every save, whichever switch changed.
        NotificationHelper.updateNotificationChannelSettings(context)
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // tint is Unspecified so the drawable keeps its own colours; the whole 24dp
                    // icon is the click target.
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).clickable { onBack() },
                        tint = Color.Unspecified
                    )
                    Text(text = "新消息通知", modifier = Modifier.padding(start = 16.dp), fontSize = 18.sp)
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Each handler sets its flag first and then calls save(), the order save() depends
                // on.
                SecurityItemWithSwitch(
                    title = "接收新消息通知",
                    subtitle = "关闭后不再弹出新消息通知",
                    checked = notificationEnabled.value
                ) { notificationEnabled.value = it; save() }
                SecurityItemWithSwitch(
                    title = "声音",
                    subtitle = "新消息提示音",
                    checked = soundEnabled.value
                ) { soundEnabled.value = it; save() }
                SecurityItemWithSwitch(
                    title = "通知显示消息详情",
                    subtitle = "关闭后通知只显示“您收到一条新消息”",
                    checked = showDetail.value
                ) { showDetail.value = it; save() }
            }
        }
    }
}
