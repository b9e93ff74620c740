package com.example.chatapp.ui.screens

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.MutableState

/**
 * Only builds the listener. The caller must add it to the view's ViewTreeObserver and remove it
 * again.
 */
fun ChatDetailScreen13Observer(view: View, keyboardVisible: MutableState<Boolean>): ViewTreeObserver.OnGlobalLayoutListener {
    val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        val screenHeight = view.rootView.height
        // Height hidden below the visible frame. For example, a root of 2400 with a bottom of 1500
        // gives 900, which exceeds 360.
        val keypadHeight = screenHeight - rect.bottom
        // The keyboard counts as shown once it covers more than 15% of the root view.
        keyboardVisible.value = keypadHeight > screenHeight * 0.15
    }
    return listener
}
