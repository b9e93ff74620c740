/*
 * Renders a trailing close button that empties the shared remark state; since it reads and writes
 * the same MutableState as the text field, clearing it recomposes the field and removes the button
 * again.
 */
package com.example.chatapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shown only while there is a remark to clear.
@Composable
fun FriendEditRemarkClearIcon(remark: MutableState<String>) {
    if (remark.value.isNotEmpty()) {
        IconButton(onClick = { remark.value = "" }) {
            Icon(Icons.Outlined.Close, contentDescription = "清除")
        }
    }
}
