/*
 * Renders a lazy list item that shows red error text read from a shared mutable state, so writing
 * that state recomposes the item.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ErrorMessageItem(
    private val errorMsg: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The spacer separates the message from the item above and is drawn even when the message
        // is empty.
        Spacer(modifier = Modifier.height(12.dp))
        Text(errorMsg.value, modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFFF3B30), fontSize = 13.sp)
    }
}
