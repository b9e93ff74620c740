/*
 * Draws the detail screen's top bar as one Box whose children are aligned to start, centre and
 * end: a back icon, a title and an optional more icon. The title text and whether the more icon
 * appears both come from isSelf and isFriendLocal.value, so the bar recomposes when the friend
 * status state changes.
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

@Composable
fun FriendDetailTopBar(
    onBack: () -> Unit,
    isSelf: Boolean,
    isFriendLocal: MutableState<Boolean>,
    onEdit: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Because clickable follows size, the tap target is just the 24dp icon; Color.Unspecified
        // keeps the drawable's own colours.
        Icon(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onBack)
                .align(Alignment.CenterStart),
            tint = Color.Unspecified
        )


        // Order matters: isSelf is checked first, so your own profile shows "我的资料" even when
        // isFriendLocal is true.
        val centerTitle = when {
            isSelf -> "我的资料"
            isFriendLocal.value -> "好友资料"
            else -> "用户资料"
        }
        Text(
            text = centerTitle,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )


        // Depends only on isFriendLocal, not isSelf, so with both true the self title shows
        // alongside the more icon, which is the only way this bar calls onEdit.
        if (isFriendLocal.value) {
            Icon(
                painter = painterResource(id = R.drawable.ic_more),
                contentDescription = "更多",
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onEdit)
                    .align(Alignment.CenterEnd),
                tint = Color.Unspecified
            )
        }
    }
}
