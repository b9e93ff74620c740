/*
 * When its DisposableEffect leaves composition, cancels the polling coroutine held in pollingJob;
 * a null job is skipped.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PollingJobDisposable(private val pollingJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        pollingJob.value?.cancel()
    }
}
