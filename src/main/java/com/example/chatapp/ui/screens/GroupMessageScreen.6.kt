package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.util.VoicePlayManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun invokeWithMessage(callback: (Message) -> Unit, message: Message) {
    callback(message)
}

private fun readIsPlayingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsPlayingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress(state: MutableState<Int>): Int = state.value
private fun writeProgress(state: MutableState<Int>, value: Int) {
    state.value = value
}

/* ---------- VOICE PLAYBACK CONTROL ---------- */
private fun togglePlay(
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    playProgress: MutableState<Int>,
    repository: LocalMessageRepository,
    mm: Message,
    voiceUrl: String,
) {
    if (readIsPlayingFlag(isPlaying)) {
        VoicePlayManager.stop()
        writeIsPlayingFlag(isPlaying, false)
        // Stopping clears progress to 0 rather than keeping the last position.
        writeProgress(playProgress, 0)
    } else {
        // isPlaying stays false until the download step returns, so a tap during that wait takes
        // this branch again.
        scope.launch {
            // Prefer the locally cached file, fall back to the remote URL
            val local = repository.downloadVoiceIfNeeded(mm.id, voiceUrl)
            val source = local ?: voiceUrl
            // Progress is reset before play starts, so no value left from an earlier run shows
            // before the first progress callback.
            writeProgress(playProgress, 0)
            writeIsPlayingFlag(isPlaying, true)
            VoicePlayManager.play(
                mm.id,
                source,
                { progress: Int -> writeProgress(playProgress, progress) },
                {
                    // On completion both states return to idle, so the next tap starts playback
                    // again instead of calling stop.
                    writeIsPlayingFlag(isPlaying, false)
                    writeProgress(playProgress, 0)
                }
            )
        }
    }
}
