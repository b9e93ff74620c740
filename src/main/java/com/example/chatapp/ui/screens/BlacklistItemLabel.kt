/*
 * Draws the remove action's label, picking both text and color from isRemoving. The flag is fixed
 * at construction, so showing a different state needs a new instance.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BlacklistItemLabel(
    private val isRemoving: Boolean
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        Text(
            text = if (isRemoving) "移出中..." else "移出黑名单",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (isRemoving) Color(0xFFBBBBBB) else Color(0xFF07C160),
            fontSize = 13.sp
        )
    }
}
