/*
 * Renders the permission button's text, reading needGoToSettings on each composition to choose
 * between an open-settings prompt and a grant-again prompt.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** 权限按钮文案：需前往设置时提示开启定位，否则提示再次授权。 */
internal class NearbyPermissionButtonLabel(
    private val needGoToSettings: MutableState<Boolean>
) {
    /**
     * Declared as a RowScope extension, so it can only be called from inside a Row's content
     * lambda.
     */
    @Composable
    fun RowScope.invoke() {
        Text(
            text = if (needGoToSettings.value) "前往设置开启定位" else "再次授权",
            color = Color(0xFF07C160)
        )
    }
}
