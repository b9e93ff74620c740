/*
 * Clears a chat's local unread count, then has the polling service update its badge, then marks
 * the chat read through UserRepository; isGroup picks the group or private call at both steps.
 */
package com.example.chatapp.service

import android.util.Log

import com.example.chatapp.App
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.UserRepository

internal suspend fun markChatAsReadAndSync(isGroup: Boolean, chatId: String, service: MessagePollingService) {
    try {
        val repo = LocalMessageRepository.getInstance(App.instance)
        // Clearing runs first, so updateBadgeCount is only called after the local count is zeroed.
        if (isGroup) repo.clearGroupChatUnreadCount(chatId) else repo.clearChatUnreadCount(chatId)
        service.updateBadgeCount()
        if (isGroup) UserRepository.markGroupRead(chatId) else UserRepository.markChatRead(chatId)
    } catch (e: Exception) {
        // Any exception is logged and swallowed, so callers never see a failure; if a local step
        // throws, the UserRepository mark is skipped.
        Log.e("MessagePollingService", "标记聊天已读失败", e)
    }
}
