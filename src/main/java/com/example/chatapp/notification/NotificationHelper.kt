/*
 * Builds and posts the app's Android notifications, driven by the chat settings held in
 * SessionManager. createNotificationChannel registers a high-importance message channel and a
 * low-importance service channel. showNotification and showChatNotification call it before every
 * post, check the system, channel and notificationEnabled switches, then choose a MainActivity
 * intent, an id and the text, and post to the message channel. Each SessionManager read is wrapped
 * so that a failure falls back to showing the notification with sound and full text.
 * getServiceNotification supplies the ongoing service notification, and the cancel methods remove
 * posted notifications by id.
 */
package com.example.chatapp.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.chatapp.R
import com.example.chatapp.network.SessionManager

// 通知辅助类
object NotificationHelper {
    
    /**
     * Message channel id. areNotificationsEnabled and updateNotificationChannelSettings look the
     * channel up by this id, so it must match what createNotificationChannel registers.
     */
    private const val CHANNEL_ID = "chatapp_messages"
    private const val CHANNEL_NAME = "消息通知"
    /**
     * Public so callers can refer to the low-importance service channel directly.
     */
    const val SERVICE_CHANNEL_ID = "chatapp_service"
    private const val SERVICE_CHANNEL_NAME = "消息服务"
    
    /**
     * Fixed id for the ongoing service notification, kept apart from the message ids, which start
     * at 1001.
     */
    const val NOTIFICATION_ID_SERVICE = 1
    /**
     * Base ids. Chat and group notifications add a 12-bit hash of the user or group id to these,
     * while friend requests always use the fixed base, so each new request replaces the previous
     * one.
     */
    const val NOTIFICATION_ID_PRIVATE = 1001
    const val NOTIFICATION_ID_GROUP = 1002
    const val NOTIFICATION_ID_FRIEND = 1003
    
    // 创建通知渠道
    fun createNotificationChannel(context: Context) {
        // The double-bang throws if the system service is missing, rather than silently skipping
        // channel setup.
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        
        // 消息通知渠道
        val messageChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "聊天消息通知"
            enableLights(true)
            setShowBadge(true)
            setBypassDnd(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            // 根据设置控制声音，读取设置失败时默认开启
            try {
                // The sound is chosen from the current setting each time the channel object is
                // built.
                if (SessionManager.soundEnabled) {
                    val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                    setSound(soundUri, android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .build())
                } else {
                    // Passing null for both clears the channel's sound, which leaves a silent
                    // channel that is still high importance.
                    setSound(null, null)
                }
            } catch (e: Exception) {
                // If reading the setting throws, the channel falls back to the default
                // notification sound, matching the fallbacks in the show methods.
                val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                setSound(soundUri, android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build())
            }
        }
        
        // 服务通知渠道（低优先级）
        val serviceChannel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            SERVICE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "后台服务运行通知"
            setShowBadge(false)
        }
        
        // Registering an id that already exists is allowed, which is why the show methods can call
        // this before every post.
        notificationManager.createNotificationChannel(messageChannel)
        notificationManager.createNotificationChannel(serviceChannel)
    }
    
    // 更新通知渠道设置（用于动态修改声音等）
    fun updateNotificationChannelSettings(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        // Returns quietly when the channel has never been created, so createNotificationChannel
        // must have run first.
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID) ?: return
        
        // 更新声音设置
        if (SessionManager.soundEnabled) {
            val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
            channel.setSound(soundUri, android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build())
        } else {
            channel.setSound(null, null)
        }
        
        // Re-registers the modified channel object under the same id.
        notificationManager.createNotificationChannel(channel)
    }
    
    // 检查通知权限是否开启
    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        
        // 检查系统通知权限
        if (!notificationManager.areNotificationsEnabled()) {
            return false
        }
        
        // 检查通知渠道是否被禁用
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // A channel that does not exist yet counts as enabled. Only a channel the user has
        // blocked, with importance NONE, returns false.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        
        return true
    }
    
    // 打开应用通知设置页面
    fun openNotificationSettings(context: Context) {
        val intent = android.content.Intent().apply {
            action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            // Needed because the context may not be an activity, for example a service or
            // application context.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
    
    // 通知数据
    data class NotificationData(
        val title: String,
        val content: String,
        val type: NotificationType,
        val chatId: String = "",
        val groupId: String = "",
        val userId: String = ""
    )
    
    enum class NotificationType {
        PRIVATE_MESSAGE,
        GROUP_MESSAGE,
        FRIEND_REQUEST
    }
    
    // 发送消息通知
    fun showNotification(context: Context, data: NotificationData, badgeCount: Int = 0) {
        // Makes sure both channels exist before their state is checked or anything is posted to
        // them.
        createNotificationChannel(context)
        
        // 检查通知权限
        if (!areNotificationsEnabled(context)) return
        
        // 检查通知功能是否启用，读取设置失败时继续显示
        try {
            // The return inside try leaves the method. An exception while reading the setting is
            // swallowed, and posting continues.
            if (!SessionManager.notificationEnabled) return
        } catch (e: Exception) {
        }
        
        // 根据通知类型创建不同的 Intent
        val intent = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> {
                Intent().setClassName(context, "com.example.chatapp.MainActivity").apply {
                    // NEW_TASK with CLEAR_TASK starts MainActivity on a fresh task and drops the
                    // app's existing back stack. The action string tells the activity which screen
                    // to open.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_PRIVATE_CHAT"
                    putExtra("chatId", data.chatId)
                    putExtra("friendId", data.userId)
                }
            }
            NotificationType.GROUP_MESSAGE -> {
                Intent().setClassName(context, "com.example.chatapp.MainActivity").apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_GROUP_CHAT"
                    putExtra("groupId", data.groupId)
                }
            }
            NotificationType.FRIEND_REQUEST -> {
                Intent().setClassName(context, "com.example.chatapp.MainActivity").apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    action = "OPEN_NEW_FRIENDS"
                }
            }
        }
        
        // 确定通知ID
        val notificationId = when (data.type) {
            // Masking with 0xFFF keeps the low 12 bits, giving 0 to 4095 even for negative hashes,
            // so ids run from 1001 to 5096. For example, a userId of "a" hashes to 97 and yields
            // 1098. The same user always maps to the same id, so a newer message replaces the
            // earlier notification.
            NotificationType.PRIVATE_MESSAGE -> NOTIFICATION_ID_PRIVATE + (data.userId.hashCode() and 0xFFF)
            NotificationType.GROUP_MESSAGE -> NOTIFICATION_ID_GROUP + (data.groupId.hashCode() and 0xFFF)
            // One id is shared by every friend request.
            NotificationType.FRIEND_REQUEST -> NOTIFICATION_ID_FRIEND
        }
        
        // The notification's id is also its request code, so each chat's or group's notification
        // keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 根据通知类型选择图标
        val iconRes = when (data.type) {
            NotificationType.PRIVATE_MESSAGE -> R.drawable.ic_message
            NotificationType.GROUP_MESSAGE -> R.drawable.ic_group
            NotificationType.FRIEND_REQUEST -> R.drawable.ic_person_add
        }
        
        // 根据开关控制通知内容显示详情
        val showDetail = try { SessionManager.showDetail } catch (e: Exception) { true }
        // With details hidden, the real text reaches neither the short text nor the expanded style
        // below.
        val displayContent = if (showDetail) data.content else "您收到一条新消息"
        
        // 构建通知
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(data.title)
            .setContentText(displayContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .apply {
                try {
                    val soundOn = SessionManager.soundEnabled
                    // Zero requests no defaults at all: no default sound, vibration or lights. A
                    // failed read falls back to the default sound.
                    setDefaults(if (soundOn) NotificationCompat.DEFAULT_SOUND else 0)
                } catch (e: Exception) {
                    setDefaults(NotificationCompat.DEFAULT_SOUND)
                }
                // 显示Badge数字
                setNumber(badgeCount.coerceAtMost(99)) // 最大显示99
                // The badge count set just above is capped at 99, so 150 shows as 99. Zero, the
                // default, passes through unchanged.
                setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // 如果有详情，才使用大文本样式
                if (showDetail) {
                    // The expanded view shows the full content only when details are allowed.
                    setStyle(NotificationCompat.BigTextStyle()
                        .bigText(data.content))
                }
            }
        
        val notification = notificationBuilder.build()
        
        try {
            // Posting failures, including a SecurityException, are only logged, so a notification
            // that cannot be shown never throws back to the caller.
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: SecurityException) {
            android.util.Log.e("NotificationHelper", "通知权限缺失", e)
        } catch (e: Exception) {
            android.util.Log.e("NotificationHelper", "显示通知失败", e)
        }
    }
    
    // 获取前台服务通知
    fun getServiceNotification(context: Context): Notification {
        // Creates the channels first so the service channel is registered before the notification
        // that uses it is built.
        createNotificationChannel(context)
        
        // setOngoing stops the user from swiping this notification away while the service runs.
        return NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message)
            .setContentTitle("知遇相逢")
            .setContentText("正在后台运行")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    // 取消通知
    fun cancelNotification(context: Context, id: Int) {
        // The id must be the one used when posting, for example 1 for the service notification or
        // the hash-based id for a chat.
        NotificationManagerCompat.from(context).cancel(id)
    }
    
    // 取消所有通知
    fun cancelAllNotifications(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
    
    // 显示聊天通知（简化版本）
    fun showChatNotification(context: Context, senderId: String, content: String, chatType: String) {
        // Follows the same flow as showNotification, but takes plain strings. A chatType of
        // "group" selects group handling, and any other value is treated as a private chat. There
        // is no badge count.
        createNotificationChannel(context)
        
        // 检查通知权限
        if (!areNotificationsEnabled(context)) return
        
        // 检查通知功能是否启用，读取设置失败时继续显示
        try {
            if (!SessionManager.notificationEnabled) return
        } catch (e: Exception) {
        }
        
        val title = if (chatType == "group") "群聊消息" else "新消息"
        val showDetail = try { SessionManager.showDetail } catch (e: Exception) { true }
        val displayContent = if (showDetail) content else "您收到一条新消息"
        
        val intent = Intent().setClassName(context, "com.example.chatapp.MainActivity").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            action = if (chatType == "group") "OPEN_GROUP_CHAT" else "OPEN_PRIVATE_CHAT"
            // senderId carries the group id for group chats and the friend id otherwise. No chatId
            // extra is set here.
            if (chatType == "group") {
                putExtra("groupId", senderId)
            } else {
                putExtra("friendId", senderId)
            }
        }
        
        // The request code masks with 0xFFFF, so it ranges from 0 to 65535 and is derived
        // separately from the notification id below. FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching pending intent, and FLAG_IMMUTABLE stops other apps from changing them.
        val pendingIntent = PendingIntent.getActivity(
            context,
            senderId.hashCode() and 0xFFFF,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 构建基础通知
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message)
            .setContentTitle(title)
            .setContentText(displayContent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .apply {
                try {
                    val soundOn = SessionManager.soundEnabled
                    setDefaults(if (soundOn) NotificationCompat.DEFAULT_SOUND else 0)
                } catch (e: Exception) {
                    setDefaults(NotificationCompat.DEFAULT_SOUND)
                }
                setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // 如果有详情，才使用大文本样式
                if (showDetail) {
                    setStyle(NotificationCompat.BigTextStyle()
                        .bigText(content))
                }
            }
        
        try {
            // Uses the same id formula as showNotification, so for the same id string a message
            // posted through either method replaces the other's notification.
            val notificationId = if (chatType == "group")
                NOTIFICATION_ID_GROUP + (senderId.hashCode() and 0xFFF)
            else
                NOTIFICATION_ID_PRIVATE + (senderId.hashCode() and 0xFFF)
            
            NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build())
        } catch (e: Exception) {
            // Any posting failure is logged and swallowed.
            android.util.Log.e("NotificationHelper", "显示通知失败", e)
        }
    }
}
