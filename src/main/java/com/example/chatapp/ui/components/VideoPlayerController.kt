/*
 * Holds an optional ExoPlayer reference so that code outside the player composable can play, pause
 * and seek it. Each call does nothing while no player is set.
 */
package com.example.chatapp.ui.components

import androidx.media3.exoplayer.ExoPlayer

/**
 * 让外部界面（如全屏预览）控制 VideoPlayer 内部的播放器：VideoPlayer 建好播放器后 setPlayer，
 * 离开组合时 release；没有播放器时各操作什么也不做。
 */
class VideoPlayerController {
    private var player: ExoPlayer? = null

    fun setPlayer(player: ExoPlayer) {
        this.player = player
    }

    /**
     * This only drops the reference. It does not call release on the ExoPlayer itself, and after
     * it the other methods do nothing.
     */
    fun release() {
        player = null
    }

    fun play() {
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }
}
