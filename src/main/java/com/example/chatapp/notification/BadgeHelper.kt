/*
 * Sends the launcher badge broadcast with the count and this app's launcher activity class.
 * clearBadge sets the count to 0 and cancels all notifications.
 */
package com.example.chatapp.notification

import android.content.Context
import android.content.Intent

/**
 * 应用图标角标
 * 通过桌面通用的角标广播设置数字（最多 99）；Android 8 起的桌面按消息通知显示角标，数字随通知的 number 一起显示
 */
object BadgeHelper {

    fun updateBadge(context: Context, count: Int) {
        // Without a launch intent for this package, nothing is sent.
        val launcherClass = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.component?.className ?: return
        // The count is clamped to 0..99, so 150 unread shows 99 and a negative count shows 0.
        context.sendBroadcast(
            Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count.coerceIn(0, 99))
                .putExtra("badge_count_package_name", context.packageName)
                .putExtra("badge_count_class_name", launcherClass)
        )
    }

    /**
     * 退出登录时清除角标和消息通知
     */
    fun clearBadge(context: Context) {
        updateBadge(context, 0)
        NotificationHelper.cancelAllNotifications(context)
    }
}
