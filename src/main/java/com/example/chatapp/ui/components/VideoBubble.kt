/*
 * Renders a square chat video bubble: a cropped thumbnail (or a dark grey placeholder when none is
 * given), an overlay chosen by upload state, and an optional duration badge in the bottom-end
 * corner. VideoBubble is the public entry point. It picks the thumbnail source and the tap action,
 * then hands the drawing to private helpers stacked in one centred Box. No state is kept here:
 * taps only call the caller's onPlay or onRetry, and any visual change comes from the caller
 * passing a new VideoUploadState.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 视频气泡组件
 * - 显示视频缩略图
 * - 点击播放视频
 * - 上传失败时显示红色重试按钮
 * - 上传完成后点击可播放
 */
@Composable
fun VideoBubble(
    modifier: Modifier = Modifier,
    videoUrl: String? = null,
    thumbnailUrl: String? = null,
    title: String? = null,
    localThumbnail: String? = null,
    state: VideoUploadState = VideoUploadState.Idle,
    durationSeconds: Int = 0,
    showDuration: Boolean = true,
    onPlay: () -> Unit = {},
    onRetry: () -> Unit = {},
    clickable: Boolean = true
) {
    // A remote thumbnail wins over the local one, so a local preview shows only until thumbnailUrl
    // arrives. If both are null, the grey placeholder is drawn.
    val displayThumbnail = thumbnailUrl ?: localThumbnail

    // Branch order matters: clickable=false disables taps in every state. Uploading gets no
    // handler so taps cannot interrupt an upload. Failed retries, and Success or Idle play.
    val containerModifier = when {
        !clickable -> Modifier
        state is VideoUploadState.Uploading -> Modifier
        state is VideoUploadState.Failed -> Modifier.clickable { onRetry() }
        else -> Modifier.clickable { onPlay() }
    }

    // Padding is applied before the click modifier, so the 8dp horizontal margins sit outside the
    // tappable area.
    Surface(
        modifier = modifier
            .padding(horizontal = 8.dp)
            .then(containerModifier),
        shape = RoundedCornerShape(12.dp),
        color = Color.Black
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center
        ) {
            // Items in this Box are drawn in call order, so the thumbnail or placeholder is always
            // at the bottom, the state overlay above it and the badge on top.
            if (displayThumbnail != null) {
                VideoThumbnailView(
                    source = displayThumbnail,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF333333))
                )
            }

            // Success and Idle both show the same play icon. Only Uploading and Failed change the
            // look.
            when (state) {
                is VideoUploadState.Uploading -> {
                    UploadingProgressOverlay(progress = state.progress)
                }
                is VideoUploadState.Success -> {
                    PlayIconOverlay()
                }
                is VideoUploadState.Failed -> {
                    FailedOverlay(errorMessage = state.errorMessage, onRetry = onRetry)
                }
                is VideoUploadState.Idle -> {
                    PlayIconOverlay()
                }
            }

            // Even when this is true, DurationBadge draws nothing for durations of zero or less.
            if (showDuration) {
                DurationBadge(
                    durationSeconds = durationSeconds,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                )
            }
        }
    }
}

@Composable
private fun VideoThumbnailView(
    source: String,
    modifier: Modifier = Modifier
) {
    // A string that starts with "/" is treated as a file path and wrapped in File; anything else
    // goes to Coil as a URL-style model. Crop fills the square and trims the overflow.
    AsyncImage(
        model = if (source.startsWith("/")) File(source) else source,
        contentDescription = "视频缩略图",
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun UploadingProgressOverlay(progress: Float = 0f) {
    // A translucent black layer dims the whole thumbnail behind the progress ring.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.size(56.dp),
            contentAlignment = Alignment.Center
        ) {
            // Progress is clamped to 0..1 here and again in the label, so 1.3 shows a full ring
            // and 100%.
            CircularProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.size(56.dp),
                color = Color.White,
                trackColor = Color(0x40FFFFFF),
                strokeWidth = 3.dp,
                strokeCap = StrokeCap.Round
            )
            // toInt truncates toward zero, so a progress of 0.456 shows 45%, not 46%.
            Text(
                text = "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun PlayIconOverlay() {
    // The icon sits in a fixed 48dp circle, centred by the parent Box, and does not fill the
    // bubble.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color(0x80000000)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(android.R.drawable.ic_media_play),
            contentDescription = "播放视频",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}

@Composable
private fun FailedOverlay(
    errorMessage: String = "",
    onRetry: () -> Unit
) {
    // The message is checked for any of three fixed keywords. A match swaps the retry button for
    // the blocked notice. An empty message never matches, so it always gets the retry button.
    val isViolation = errorMessage.contains("违规") || errorMessage.contains("违禁") || errorMessage.contains("拦截")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            if (isViolation) {
                // 违规视频：显示拦截标记而非重试按钮
                Icon(
                    painter = painterResource(android.R.drawable.ic_dialog_alert),
                    contentDescription = "拦截",
                    modifier = Modifier.size(32.dp),
                    tint = Color(0xFFFF3B30)
                )
                Text(
                    text = "内容违规已被拦截",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White,
                    fontSize = 11.sp
                )
            } else {
                // This red button calls onRetry by itself, so retry works here even when the
                // bubble was built with clickable=false.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF3B30))
                        .clickable { onRetry() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(android.R.drawable.ic_menu_rotate),
                        contentDescription = "重试上传",
                        modifier = Modifier.size(28.dp),
                        tint = Color.White
                    )
                }
                // The raw error text is shown only when it is non-empty and is cut to two lines at
                // 9sp.
                if (errorMessage.isNotEmpty()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.padding(top = 4.dp, start = 4.dp, end = 4.dp),
                        color = Color(0x99FFFFFF),
                        fontSize = 9.sp,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

@Composable
private fun DurationBadge(
    durationSeconds: Int,
    modifier: Modifier = Modifier
) {
    // Zero or negative durations return before any layout, so the badge takes no space at all.
    if (durationSeconds <= 0) return
    // Whole minutes are not wrapped into hours. For example, 3725 seconds gives 62 minutes.
    val minutes = TimeUnit.SECONDS.toMinutes(durationSeconds.toLong())
    // The seconds part is the remainder: 3725 % 60 = 5, so the label reads 62:05, and 125 seconds
    // reads 2:05.
    val seconds = durationSeconds % 60
    // %02d pads the seconds to two digits. The default locale decides which digit characters are
    // used.
    val text = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xB3000000))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
