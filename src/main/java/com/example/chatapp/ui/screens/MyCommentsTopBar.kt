/*
 * Draws the header of the comment list: a back icon on the left, a bold centered title, and a grey
 * count of loaded comments on the right. All three children sit in one full-width Box and are
 * placed by their own align modifiers. Because of this, the title stays centered however wide the
 * icon and count are. The count reads myComments during composition, so it updates whenever that
 * state's list is replaced.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import com.example.chatapp.network.dto.MyCommentDTO

/**
 * 我的评论页顶部栏。
 */
internal class MyCommentsTopBar(
    private val onBack: () -> Unit,
    private val myComments: MutableState<List<MyCommentDTO>>,
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Setting tint to Color.Unspecified draws the drawable in its own colors instead of
            // tinting it with the content color.
            Icon(
                painter = painterResource(id = R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onBack)
                    .align(Alignment.CenterStart),
                tint = Color.Unspecified,
            )
            Text(
                text = "我的评论",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shows the size of the list currently held in state, e.g. "20条" once twenty comments
            // have been loaded.
            Text(
                text = "${myComments.value.size}条",
                modifier = Modifier.align(Alignment.CenterEnd),
                color = Color(0xFF999999),
                fontSize = 14.sp,
            )
        }
    }
}
