/*
 * Holds one notification's title, content and type, with chat, group and user ids defaulting to
 * empty strings.
 */
package com.example.chatapp.service

import com.example.chatapp.notification.NotificationHelper

data class PendingNotif(
    val title: String, val content: String, val type: NotificationHelper.NotificationType,
    val chatId: String = "", val groupId: String = "", val userId: String = ""
)
