/*
 * Shows one selected friend as a centered column: a 40-size network avatar above a small gray name
 * label.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.ui.components.NetworkAvatar

/** 已选好友条目：头像与最多 4 个字符的名字 */
@Composable
fun LazyItemScope.FriendItem(items: List<FriendDTO>, index: Int) {
    val f = items[index]
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        NetworkAvatar(f.avatar, f.name, 40)
        // Names longer than four characters are cut to four plus an ellipsis, so "Alexander" shows
        // as "Alex..."; names of four or fewer show whole.
        val display = if (f.name.length > 4) f.name.take(4) + "..." else f.name
        Text(text = display, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF666666), fontSize = 11.sp, maxLines = 1)
    }
}
