/*
 * Draws a stateless search row whose text comes only from the query parameter. Every keystroke and
 * the clear tap are reported through onQueryChange, and the caller decides the new query. The
 * placeholder is painted in the decorationBox before the inner field, so it lies beneath the
 * cursor.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

/** 搜索框：放大镜图标 + 单行输入，空时显示"搜索"；清空按钮在有内容时出现 */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(R.drawable.ic_search), contentDescription = "搜索", modifier = Modifier.size(18.dp), tint = Color(0xFF999999))
        Spacer(Modifier.width(8.dp))
        // With the default no-op onQueryChange, typing has no effect, because the field always
        // shows the query that was passed in.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, color = Color.Black),
            modifier = Modifier.weight(1f),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("搜索", fontSize = 14.sp, color = Color(0xFF999999))
                inner()
            }
        )
        if (query.isNotEmpty()) {
            // Clearing sends an empty string through the same callback as typing, so the caller
            // handles both in one place.
            Icon(
                painterResource(R.drawable.ic_clear),
                contentDescription = "清除",
                modifier = Modifier.size(18.dp).clickable { onQueryChange("") },
                tint = Color(0xFF999999)
            )
        }
    }
}
