/*
 * Two pieces of the group announcement editor: a title bar with a back icon and a centred title,
 * and a text field that writes every keystroke into a MutableState owned by the caller. The field
 * does not cap input; it only compares the length with maxLength and turns the counter red when
 * the text is longer, leaving any enforcement to whoever reads the same state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

/** 顶部：返回 + 标题 */
@Composable
internal fun GroupAnnouncementTitleBar(onBack: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
            tint = Color.Unspecified
        )
        Text("群公告", modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** 公告输入框，下方显示字数；超出上限时字数变红（保存按钮随之不可用） */
@Composable
internal fun GroupAnnouncementTextField(announcement: MutableState<String>, maxLength: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // onValueChange stores the text unchanged, so input beyond maxLength is kept and only
        // flagged by the counter below.
        TextField(
            value = announcement.value,
            onValueChange = { announcement.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            placeholder = { Text("请输入群公告") },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        // The length is String.length, counted in UTF-16 chars; with maxLength 500, a 501-char
        // text shows "501/500" in red, while exactly 500 stays gray.
        Text(
            text = "${announcement.value.length}/$maxLength",
            modifier = Modifier.align(Alignment.End).padding(12.dp),
            color = if (announcement.value.length > maxLength) Color.Red else Color(0xFF999999),
            fontSize = 12.sp
        )
    }
}
