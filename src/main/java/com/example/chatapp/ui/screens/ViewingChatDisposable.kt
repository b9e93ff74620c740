/*
 * On dispose, tells the polling service that no chat is being viewed, then clears the read marking
 * the service holds for this chat's id.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chatapp.data.Chat
import com.example.chatapp.service.MessagePollingService

internal class ViewingChatDisposable(
    private val chat: Chat
) : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setCurrentViewingChatId(null)
        MessagePollingService.clearChatMarkedRead(chat.id)
    }
}
