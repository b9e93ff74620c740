/*
 * Lays out the remark editor: a grey caption above a full-width, single-line outlined field whose
 * text lives in the caller-owned MutableState. Typing writes each new value back into that state,
 * and the clear icon in the trailing slot resets it to empty, so both paths drive the same
 * recomposition.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.FriendEditRemarkField(remark: MutableState<String>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "备注名",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
        // Only the focused border and label colours are overridden here; every other colour comes
        // from the Material defaults.
        OutlinedTextField(
            value = remark.value,
            onValueChange = { remark.value = it },
            placeholder = { Text("备注名") },
            trailingIcon = {
                FriendEditRemarkClearIcon(remark)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF07C160),
                focusedLabelColor = Color(0xFF07C160)
            )
        )
    }
}
