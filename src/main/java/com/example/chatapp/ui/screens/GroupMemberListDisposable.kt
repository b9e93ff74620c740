/*
 * Clears the polling service's online-status listener when the owning effect is disposed, by
 * passing null.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.chatapp.service.MessagePollingService

internal class GroupMemberListDisposable : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setOnlineStatusListener(null)
    }
}
