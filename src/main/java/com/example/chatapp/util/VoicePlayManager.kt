/*
 * Keeps at most one voice message playing app-wide by tracking the active VoicePlayer and its
 * message id. Starting a new message stops the previous one, and that stop does not fire the old
 * onComplete.
 */
package com.example.chatapp.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference

/**
 * 语音播放状态管理器
 */
object VoicePlayManager {
    private val currentPlayer = AtomicReference<VoicePlayer?>(null)
    private val currentMessageId = AtomicReference<String?>(null)
    private val handler = Handler(Looper.getMainLooper())

    fun play(messageId: String, url: String, onProgressUpdate: (Int) -> Unit, onComplete: () -> Unit) {
        // 停止之前的播放
        stop()
        val player = VoicePlayer()
        currentPlayer.set(player)
        currentMessageId.set(messageId)
        player.play(url, onProgressUpdate) {
            // 播放完成回调
            currentPlayer.compareAndSet(player, null)
            currentMessageId.compareAndSet(messageId, null)
            onComplete()
        }
    }

    fun stop() {
        val player = currentPlayer.getAndSet(null)
        currentMessageId.set(null)
        player?.stop()
    }

    fun isPlaying(messageId: String): Boolean {
        // This is already true while the source is still preparing, because VoicePlayer sets
        // isPlaying before preparation.
        return currentMessageId.get() == messageId && currentPlayer.get()?.isPlaying == true
    }

    fun getCurrentPlayingId(): String? = currentMessageId.get()
}
