/*
 * Cleanup result for a group chat's DisposableEffect. When it is disposed, it tells the polling
 * service that no chat is being viewed and clears this group's marked-read state by its id.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.chatapp.data.GroupChat
import com.example.chatapp.service.MessagePollingService

internal class GroupChatViewDisposable(private val group: GroupChat) : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setCurrentViewingChatId(null)
        MessagePollingService.clearGroupMarkedRead(group.id)
    }
}
