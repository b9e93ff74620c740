/*
 * Records microphone audio to an AAC .m4a file in the cache directory, capped at 60 seconds.
 * start() builds and starts a MediaRecorder plus a main-thread ticker that reports elapsed seconds
 * every 500 ms, and returns the file or null on failure. stop() ends both and returns the file
 * with its clamped length. cancel() ends them and deletes the file. Reaching the cap sets
 * maxDurationReached and calls onMaxDurationReached, but the recorder is only released by stop()
 * or cancel().
 */
package com.example.chatapp.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * 语音录制封装类
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTime: Long = 0
    private var onDurationUpdate: ((Int) -> Unit)? = null
    private var onMaxDurationReached: (() -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var durationRunnable: Runnable? = null
    private var maxDurationReached = false

    // 开始录音
    fun start(onDurationUpdate: ((Int) -> Unit)? = null, onMaxDurationReached: (() -> Unit)? = null): File? {
        return try {
            this.onDurationUpdate = onDurationUpdate
            this.onMaxDurationReached = onMaxDurationReached
            maxDurationReached = false
            // The timestamped name keeps each take in its own file.
            outputFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            try {
            newRecorder.apply {
                // MediaRecorder requires the audio source, then the output format, then the
                // encoder, and prepare before start; any other order throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputFile?.absolutePath)
                // At 60000 ms MediaRecorder stops recording on its own and reports it through the
                // info listener below.
                setMaxDuration(60000)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        maxDurationReached = true
                        onMaxDurationReached?.invoke()
                    }
                }
                prepare()
                start()
            }
            } catch (e: Exception) {
                // Releases a recorder that was never stored in the field, then rethrows so the
                // outer catch returns null.
                newRecorder.release()
                throw e
            }
            recorder = newRecorder
            startTime = System.currentTimeMillis()
            startDurationUpdate()
            outputFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun startDurationUpdate() {
        durationRunnable = object : Runnable {
            override fun run() {
                // Elapsed whole seconds: 2,600 ms after start gives 2.
                val elapsedSec = ((System.currentTimeMillis() - startTime) / 1000).toInt()
                onDurationUpdate?.invoke(elapsedSec)
                // Stops rescheduling at 60 seconds or once the cap is reported, so the ticker does
                // not outlive the recording.
                if (elapsedSec < 60 && !maxDurationReached) {
                    handler.postDelayed(this, 500)
                }
            }
        }
        handler.post(durationRunnable!!)
    }

    private fun stopDurationUpdate() {
        durationRunnable?.let { handler.removeCallbacks(it) }
        durationRunnable = null
    }

    // 停止录音，返回文件和实际时长（秒）
    fun stop(): Pair<File?, Int> {
        return try {
            stopDurationUpdate()
            recorder?.stop()
            recorder?.release()
            recorder = null
            // Clamped to the cap: 61,400 ms elapsed gives 61, which is reported as 60.
            val durationSec = ((System.currentTimeMillis() - startTime) / 1000).toInt().coerceAtMost(60)
            Pair(outputFile, durationSec)
        } catch (e: Exception) {
            // MediaRecorder.stop throws when no valid audio was captured, as with a very short
            // take; the file is then deleted and (null, 0) returned.
            e.printStackTrace()
            recorder?.release()
            recorder = null
            outputFile?.delete()
            Pair(null, 0)
        }
    }

    // 取消录音，删除文件
    fun cancel() {
        try {
            stopDurationUpdate()
            // Failures while stopping are ignored because the file is deleted anyway.
            recorder?.stop()
        } catch (e: Exception) {
            // ignore
        }
        recorder?.release()
        recorder = null
        outputFile?.delete()
    }

    fun isMaxDurationReached(): Boolean = maxDurationReached
}
