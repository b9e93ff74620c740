/*
 * When a Compose DisposableEffect ends, dispose clears the polling service's online-status
 * listener by setting it to null.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chatapp.service.MessagePollingService

class OnlineStatusDisposable : DisposableEffectResult {
    override fun dispose() {
        MessagePollingService.setOnlineStatusListener(null)
    }
}
