/*
 * Serves as the cleanup result of a DisposableEffect. When the effect leaves composition or its
 * keys change, it detaches the given global-layout listener from the view's tree observer.
 */
package com.example.chatapp.ui.screens

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

private class GlobalLayoutDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
