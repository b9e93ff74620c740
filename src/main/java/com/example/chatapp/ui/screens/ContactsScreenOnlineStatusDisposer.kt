/*
 * Clears the online-status listener on MessagePollingService when the disposable effect that
 * returns this object is disposed.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chatapp.service.MessagePollingService

class ContactsScreenOnlineStatusDisposer : DisposableEffectResult {
        override fun dispose() {
            MessagePollingService.setOnlineStatusListener(null)
        }
    }
