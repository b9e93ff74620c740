/*
 * Singleton graphicsLayer block that sets a shadow elevation and a rounded shadow shape.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

/**
 * graphicsLayer 设置：阴影高度与圆角形状。
 */
internal object ShadowGraphicsBlock : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        // This value is in pixels, not dp, so unlike the corner radius it ignores screen density.
        layer.shadowElevation = 8f
        layer.shape = RoundedCornerShape(8.dp)
    }
}
