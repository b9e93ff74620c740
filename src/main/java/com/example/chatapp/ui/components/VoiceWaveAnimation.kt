/*
 * Draws an animated row of 11 vertical bars that resembles a voice waveform. One infinite
 * transition drives every bar, and each bar loops its height fraction between a start value and an
 * end value chosen by its index, reversing direction on each sweep. That fraction multiplies a
 * per-index base height in dp that is scaled by progress. WaveBar turns the result into a bar of
 * fixed width, never shorter than 3 dp. progress also scales the gaps between bars.
 */
package com.example.chatapp.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
fun VoiceWaveAnimation(
    color: Color = Color(0xFF388E3C),
    progress: Float = 1f,
) {
    val infiniteTransition = rememberInfiniteTransition()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // index runs 0..10, so every lookup below hits an explicit case and the else branches are
        // never reached from here.
        repeat(11) { index ->
            // Different animation speeds for more natural waveform
            val animSpeed = (400 + index * 50)

            val targetValue = getTargetValue(index)
            val initialValue = getInitialValue(index)

            // With Reverse, the middle bar falls from 1.0 to 0.4 and back, while the outer bars
            // rise from their start value and fall back.
            val height by infiniteTransition.animateFloat(
                initialValue = initialValue,
                targetValue = targetValue,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = animSpeed,
                    ),
                    repeatMode = RepeatMode.Reverse
                )
            )

            // Variable heights for waveform bars
            val maxHeight = getBaseHeight(index)

            // For example, index 5 at progress 1 gives 34 dp times a level between 0.4 and 1, so
            // 13.6 to 34 dp.
            WaveBar(
                maxHeight = maxHeight.dp * progress,
                level = height,
                color = color
            )

            // The spacer also follows the last bar, so the row ends with a trailing gap.
            Spacer(Modifier.width(3.dp * progress))
        }
    }
}

@Composable
fun WaveBar(maxHeight: androidx.compose.ui.unit.Dp, level: Float, color: Color = Color(0xFF388E3C)) {
    Box(
        modifier = Modifier
            .width(3.dp)
            .height((maxHeight * level).coerceAtLeast(3.dp))
            .background(color)
    )
}

/**
 * Heights climb from 8 to 34 and mirror back, symmetric around index 5.
 */
private fun getBaseHeight(index: Int): Int {
    // Create a waveform pattern
    return when (index) {
        0 -> 8
        1 -> 12
        2 -> 16
        3 -> 22
        4 -> 28
        5 -> 34 // Middle bar is tallest
        6 -> 28
        7 -> 22
        8 -> 16
        9 -> 12
        10 -> 8
        else -> 16
    }
}

private fun getInitialValue(index: Int): Float {
    return when (index) {
        0 -> 0.3f
        1 -> 0.4f
        2 -> 0.5f
        3 -> 0.7f
        4 -> 0.85f
        5 -> 1f // Middle bar starts highest
        6 -> 0.85f
        7 -> 0.7f
        8 -> 0.5f
        9 -> 0.4f
        10 -> 0.3f
        else -> 0.5f
    }
}

/**
 * For indices 0–3 and 7–10 the target exceeds the start value, so those bars grow first, while
 * indices 4–6 shrink first.
 */
private fun getTargetValue(index: Int): Float {
    return when (index) {
        0 -> 0.5f
        1 -> 0.6f
        2 -> 0.75f
        3 -> 0.9f
        4 -> 0.6f
        5 -> 0.4f // Middle bar dips lowest in animation
        6 -> 0.6f
        7 -> 0.9f
        8 -> 0.75f
        9 -> 0.6f
        10 -> 0.5f
        else -> 0.5f
    }
}
