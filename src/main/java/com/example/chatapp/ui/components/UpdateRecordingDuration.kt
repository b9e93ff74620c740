/*
 * Writes the given duration into shared state, so readers of that state recompose.
 */
package com.example.chatapp.ui.components

import androidx.compose.runtime.MutableState

internal suspend fun updateRecordingDuration(
    duration: Int,
    recordingDuration: MutableState<Int>
) {
    recordingDuration.value = duration
}
