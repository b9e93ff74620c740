/*
 * Provides two small pieces of the share sheet: a header bar with a cancel action and a centred
 * title, and a search field. The search field reads from and writes to a MutableState that the
 * caller owns.
 */
package com.example.chatapp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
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

/** 分享弹窗顶部栏：左侧关闭，中间标题 */
@Composable
fun ShareTopBar(onDismiss: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp)) {
        // The "取消" text is the close action. Only the text itself is clickable, not the whole bar.
        Text("取消", fontSize = 15.sp, color = Color(0xFF333333), modifier = Modifier.align(Alignment.CenterStart).clickable { onDismiss() })
        // The title is centred in the Box on its own, so its position doesn't depend on the width
        // of the cancel text.
        Text("分享给", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color.Black, modifier = Modifier.align(Alignment.Center))
    }
}

/** 分享弹窗搜索框：输入即写入 query */
@Composable
fun ShareSearchField(query: MutableState<String>) {
    // The hint and the field share one Box and are stacked, because BasicTextField draws no
    // placeholder of its own.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // The hint is drawn only while the query is empty, so it disappears on the first typed
        // character.
        if (query.value.isEmpty()) Text("搜索好友/群", fontSize = 14.sp, color = Color(0xFF999999))
        // Each edit goes straight into the caller's query state, so whoever holds it sees every
        // keystroke.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, color = Color.Black),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
