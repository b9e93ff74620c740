/*
 * Renders a group-name input inside a lazy list item: a 20dp spacer, then a white rounded card
 * holding a label and a single-line text field. The field reads and writes the caller's
 * MutableState directly. The caller therefore owns the value and sees every edit, and this
 * composable recomposes whenever the value changes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 群名称输入项 */
@Composable
internal fun LazyItemScope.GroupNameItem(
    groupName: MutableState<String>
) {
    Spacer(Modifier.height(20.dp))
    // The card is inset 16dp on each side, with vertical padding set to zero.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        // Inside the card, children stack from the top and align left, with 16dp inner padding
        // around them.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "群名称", color = Color(0xFF666666), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // Each keystroke replaces groupName.value. The clear icon shows only while the value
            // is non-empty and tapping it resets the value to an empty string. The cursor and
            // focused border use the green accent, and the border turns light gray when unfocused.
            OutlinedTextField(
                value = groupName.value,
                onValueChange = { groupName.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.Black, fontSize = 15.sp),
                placeholder = { Text("请输入群名称") },
                trailingIcon = {
                    if (groupName.value.isNotEmpty()) IconButton(onClick = { groupName.value = "" }) { Icon(Icons.Filled.Close, null, tint = Color(0xFFB3B3B3), modifier = Modifier.size(18.dp)) }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black, unfocusedTextColor = Color.Black,
                    cursorColor = Color(0xFF07C160),
                    focusedBorderColor = Color(0xFF07C160), unfocusedBorderColor = Color(0xFFE5E5E5),
                )
            )
        }
    }
}
