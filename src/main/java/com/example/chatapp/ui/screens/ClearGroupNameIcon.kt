/*
 * Shows a small clear icon that resets a shared group-name state to empty when tapped, and shows
 * nothing while that state is already empty.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

internal class ClearGroupNameIcon(
    private val groupName: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Reading the state here subscribes this composable, so the icon disappears on the
        // recomposition that follows clearing.
        if (groupName.value.isNotEmpty()) {
            Icon(
                painterResource(R.drawable.ic_clear),
                "清空",
                modifier = Modifier.size(18.dp).clickable { groupName.value = "" },
                tint = Color.Unspecified,
            )
        }
    }
}
