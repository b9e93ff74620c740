/*
 * Clears the polling service's online-status listener by setting it to null when the effect is
 * disposed.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chatapp.service.MessagePollingService

internal class OnlineStatusDisposable : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setOnlineStatusListener(null)
    }
}
