/*
 * Wraps a MediaPlayer that plays one URL at a time. play() clears any previous player and prepares
 * asynchronously; once prepared, it starts playback and a main-thread ticker that reports the
 * position in whole seconds. Completion, errors and a bad data source all end in stop().
 */
package com.example.chatapp.util

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * 语音播放器封装类
 */
class VoicePlayer {
    private var player: MediaPlayer? = null
    private var onProgressUpdate: ((Int) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null
    var isPlaying = false
        private set

    fun play(url: String, onProgressUpdate: ((Int) -> Unit)? = null, onComplete: () -> Unit = {}) {
        // 先停止当前播放
        stop()
        this.onProgressUpdate = onProgressUpdate
        isPlaying = true
        player = MediaPlayer()
        player?.apply {
            try {
                setDataSource(url)
            } catch (e: Exception) {
                // Releases the half-built player and still calls onComplete, so callers are not
                // left waiting on a failed source.
                this@VoicePlayer.stop()
                onComplete()
                return
            }
            setOnPreparedListener {
                it.start()
                startProgressUpdate()
            }
            setOnCompletionListener {
                stopProgressUpdate()
                this@VoicePlayer.isPlaying = false
                onComplete()
                stop()
            }
            setOnErrorListener { _, _, _ ->
                stopProgressUpdate()
                this@VoicePlayer.isPlaying = false
                onComplete()
                stop()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onComplete runs once.
                true
            }
            prepareAsync()
        }
    }

    private fun startProgressUpdate() {
        progressRunnable = object : Runnable {
            override fun run() {
                player?.let {
                    if (it.isPlaying) {
                        // currentPosition is in milliseconds: 2750 becomes 2.
                        val currentSec = it.currentPosition / 1000
                        onProgressUpdate?.invoke(currentSec)
                        // Reposts every 500 ms only while playing, so the loop ends by itself once
                        // playback stops.
                        handler.postDelayed(this, 500)
                    }
                }
            }
        }
        handler.post(progressRunnable!!)
    }

    private fun stopProgressUpdate() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    fun stop() {
        stopProgressUpdate()
        isPlaying = false
        // MediaPlayer.stop throws IllegalStateException in some states, such as before
        // preparation; release still runs afterwards.
        try {
            player?.stop()
        } catch (e: Exception) {
            // ignore
        }
        player?.release()
        player = null
    }
}
