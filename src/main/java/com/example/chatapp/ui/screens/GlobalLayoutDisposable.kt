/*
 * Removes a global layout listener from the view's tree observer when the owning DisposableEffect
 * is disposed. It must receive the same listener instance that was registered.
 */
package com.example.chatapp.ui.screens

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class GlobalLayoutDisposable(
    private val view: View,
    private val observer: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
    }
}
