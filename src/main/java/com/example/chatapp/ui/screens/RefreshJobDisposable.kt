/*
 * Disposable effect result that cancels the job currently held in refreshJob, if one is set, when
 * disposed.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class RefreshJobDisposable(
    private val refreshJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        refreshJob.value?.cancel()
    }
}
