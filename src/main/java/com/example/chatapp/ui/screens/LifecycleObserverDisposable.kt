/*
 * Removes a lifecycle observer from its owner when a Compose DisposableEffect leaves composition,
 * so it stops receiving events.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
