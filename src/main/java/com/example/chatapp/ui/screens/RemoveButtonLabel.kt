/*
 * Renders the remove button's text: a progress label while a removal runs, otherwise the number of
 * selected ids.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RemoveButtonLabel(
    isRemoving: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>
) {
            // Both states are read here, so the label recomposes whenever either changes.
            Text(
                text = if (isRemoving.value) "移除中..." else "移除(${selectedIds.value.size})",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
}
