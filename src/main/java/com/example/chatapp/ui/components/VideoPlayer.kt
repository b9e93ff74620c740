/*
 * Plays a video URL inside Compose with a Media3 ExoPlayer and steps through fallbacks when
 * playback fails. A keyed LaunchedEffect builds or reuses the player. The player's listener writes
 * back into the remembered state, and changing retryCount, useSoftwareDecoder or useSystemPlayer
 * relaunches that effect. A second effect polls the position while playing, a DisposableEffect
 * releases the player when the composable leaves, and AndroidView shows whichever player the state
 * currently holds. Two wrappers at the end fix the layout and autoplay for fullscreen and preview
 * use.
 */
package com.example.chatapp.ui.components

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Results come out only through the callbacks. onPlayWhenReadyChanged receives the actual
 * isPlaying value, and onError also receives a notice when playback is handed to the system
 * player.
 */
@SuppressLint("UnsafeOptInUsageError")
@Composable
fun VideoPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    controller: VideoPlayerController? = null,
    onPlayWhenReadyChanged: (Boolean) -> Unit = {},
    onReady: ((Long) -> Unit)? = null,
    onCurrentPositionChanged: ((Long) -> Unit)? = null,
    onError: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var duration by remember { mutableLongStateOf(0L) }
    var hasError by remember { mutableStateOf(false) }
    var retryCount by remember { mutableStateOf(0) }
    var useSoftwareDecoder by remember { mutableStateOf(false) }
    var useSystemPlayer by remember { mutableStateOf(false) } // 跟踪是否使用系统播放器

    // The effect restarts whenever the URL, retry count, decoder mode or system-player flag
    // changes, so the listener below triggers retries just by mutating these states.
    LaunchedEffect(videoUrl, retryCount, useSoftwareDecoder, useSystemPlayer) {
        if (useSystemPlayer) {
            // 使用系统播放器播放视频
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(videoUrl), "video/*")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // This message is sent even when the launch succeeds, so callers learn of the
                // handoff.
                onError?.invoke("已跳转至系统播放器")
            } catch (e: Exception) {
                onError?.invoke("无法打开视频播放器: ${e.message}")
            }
            return@LaunchedEffect
        }
        
        // Any retry builds a fresh player even if one exists. With retryCount 0 and an existing
        // player, only the media item is swapped, as happens for a new videoUrl.
        if (player == null || retryCount > 0) {
            player?.release()
            // 选择合适的渲染器工厂
            val renderersFactory = if (useSoftwareDecoder) {
                // Software mode keeps only decoders whose info reports softwareOnly. If none exist
                // for the MIME type, the selector returns an empty list.
                DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true)
                    .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                        MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                            .filter { it.softwareOnly }
                    }
            } else {
                DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true)
            }
            
            val newPlayer = ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .build()
                .apply {
                    setMediaItem(MediaItem.Builder().setUri(Uri.parse(videoUrl)).build())
                    prepare()
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_READY -> {
                                    // Duration is read on each READY transition, stored, and
                                    // passed to onReady every time READY is reached.
                                    duration = this@apply.duration
                                    onReady?.invoke(this@apply.duration)
                                    isPlaying = this@apply.isPlaying
                                    onPlayWhenReadyChanged(this@apply.isPlaying)
                                    hasError = false
                                }
                                Player.STATE_ENDED -> {
                                    isPlaying = false
                                    onPlayWhenReadyChanged(false)
                                }
                            }
                        }

                        override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                            isPlaying = isPlayingNow
                            onPlayWhenReadyChanged(isPlayingNow)
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            hasError = true
                            // The cause type is checked first, then case-sensitive substrings of
                            // the localized message. For example, a message containing "codec"
                            // lands in the decoding category.
                            val errorMessage = when {
                                error.cause is HttpDataSource.HttpDataSourceException -> "网络错误"
                                error.localizedMessage?.contains("decoder") == true -> "解码错误"
                                error.localizedMessage?.contains("codec") == true -> "解码错误"
                                error.localizedMessage?.contains("format") == true -> "解码错误"
                                else -> "播放错误: ${error.localizedMessage}"
                            }
                            Log.e("VideoPlayer", "播放错误: $errorMessage", error)
                            
                            // Decoding errors climb a ladder. The first failure switches to
                            // software decoding, and nulling the player makes the relaunched
                            // effect rebuild it. Later failures retry while retryCount < 2, then
                            // fall back to the system player. Example from retryCount 0: hardware
                            // failure leads to software mode, two more failures bring retryCount
                            // to 2, and the next failure hands off to the system player.
                            if (errorMessage.contains("解码") || errorMessage.contains("codec")) {
                                // 解码器问题，尝试切换解码器
                                if (!useSoftwareDecoder) {
                                    Log.i("VideoPlayer", "尝试使用软解码...")
                                    useSoftwareDecoder = true
                                    // 重新初始化 player
                                    player?.release()
                                    player = null
                                } else {
                                    // 软解码也失败，尝试使用系统播放器
                                    if (retryCount < 2) {
                                        retryCount++
                                    } else {
                                        // 使用系统播放器作为最后的 fallback
                                        useSystemPlayer = true
                                    }
                                }
                            } else {
                                // 网络错误等其他问题，重试
                                if (retryCount < 3) {
                                    retryCount++
                                } else {
                                    onError?.invoke(errorMessage)
                                }
                            }
                        }
                    })

                    if (autoPlay) play()
                }
            player = newPlayer
            // The controller receives each newly built player; the reuse branch does not call it.
            controller?.setPlayer(newPlayer)
        } else {
            // 复用已有的 player
            player?.apply {
                setMediaItem(MediaItem.Builder().setUri(Uri.parse(videoUrl)).build())
                prepare()
                if (autoPlay) play()
            }
        }
    }

    // Keyed on isPlaying, so the loop starts when playback starts and is cancelled when it stops.
    // The position is reported about every 300 ms, with the first report coming after the first
    // delay.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(300)
            onCurrentPositionChanged?.invoke(player?.currentPosition ?: 0L)
        }
    }

    // Keyed on Unit, so cleanup runs once, when the composable leaves composition, and not on URL
    // or retry changes.
    DisposableEffect(Unit) {
        onDispose {
            player?.release()
            player = null
            controller?.release()
        }
    }

    // After the handoff to the system player, nothing is drawn here.
    if (!useSystemPlayer) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The built-in controls are hidden; control comes from the caller through
                        // controller and the callbacks.
                        useController = false
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                update = { playerView ->
                    playerView.player = player
                }
            )
        }
    }
}

/**
 * Fills the available space on black and starts playing automatically; no callbacks or controller
 * are passed.
 */
@Composable
fun VideoPlayerFullscreen(
    videoUrl: String,
    modifier: Modifier = Modifier
) {
    VideoPlayer(
        videoUrl = videoUrl,
        modifier = modifier.fillMaxSize().background(Color.Black),
        autoPlay = true
    )
}

/**
 * Shows a full-width square tile that prepares the video without starting it.
 */
@Composable
fun VideoPlayerPreview(
    videoUrl: String,
    modifier: Modifier = Modifier
) {
    VideoPlayer(
        videoUrl = videoUrl,
        modifier = modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black),
        autoPlay = false
    )
}
