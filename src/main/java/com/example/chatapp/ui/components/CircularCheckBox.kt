/*
 * Draws a round selection indicator by picking one of two Canvas drawings from the checked flag.
 * Checked draws a filled disc plus a two-segment tick whose points are fractions of the canvas
 * width and height. Unchecked draws only a ring outline. Stroke widths scale with the smaller
 * canvas side but never drop below a pixel floor, so small sizes stay visible.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 圆形选框组件
 * 选中时为绿色实心圆 + 白色对勾
 * 取消时为灰色空心圆
 */
@Composable
fun CircularCheckBox(
    checked: Boolean,
    modifier: Modifier = Modifier,
    checkedColor: Color = Color(0xFF07C160),
    uncheckedColor: Color = Color(0xFFCCCCCC),
    checkmarkColor: Color = Color.White,
    size: Dp = 20.dp
) {
    // The size is applied after the caller's modifier, so unless that modifier constrains it
    // further, the canvas below is square and the circle spans it.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        if (checked) {
            // 选中状态：绿色实心圆 + 白色对勾
            Canvas(modifier = Modifier.fillMaxSize()) {
                // 绿色圆底
                drawCircle(
                    color = checkedColor,
                    radius = this.size.minDimension / 2
                )

                // 白色对勾
                val strokeWidth = (this.size.minDimension * 0.12f).coerceAtLeast(2f)
                // 对勾路径
                drawLine(
                    color = checkmarkColor,
                    start = Offset(this.size.width * 0.28f, this.size.height * 0.52f),
                    end = Offset(this.size.width * 0.45f, this.size.height * 0.68f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
                // At 40 px per side the stroke is 4.8 px and this arm runs from (18, 27.2) to
                // (28.8, 12.8). It starts where the first arm ends, so the round caps join into
                // one tick.
                drawLine(
                    color = checkmarkColor,
                    start = Offset(this.size.width * 0.45f, this.size.height * 0.68f),
                    end = Offset(this.size.width * 0.72f, this.size.height * 0.32f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }
        } else {
            // 未选中状态：灰色空心圆
            Canvas(modifier = Modifier.fillMaxSize()) {
                // A stroke is centred on the radius, so half its width extends past the canvas
                // edge. The 1.5 px floor takes over below 18.75 px per side.
                drawCircle(
                    color = uncheckedColor,
                    radius = this.size.minDimension / 2,
                    style = Stroke(width = (this.size.minDimension * 0.08f).coerceAtLeast(1.5f))
                )
            }
        }
    }
}
