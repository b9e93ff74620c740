/*
 * Inside a pointer-input block, every tap sets the shared burned-preview message to null, so any
 * UI that reads that state stops showing it.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.chatapp.data.Message

/**
 * This call does not return after the first tap. detectTapGestures keeps listening until the
 * pointer scope is cancelled, so repeated taps keep clearing the state.
 */
private suspend fun PointerInputScope.detectBurnedPreviewTap(burnedPreviewMessage: MutableState<Message?>) =
    detectTapGestures(onTap = { burnedPreviewMessage.value = null })
