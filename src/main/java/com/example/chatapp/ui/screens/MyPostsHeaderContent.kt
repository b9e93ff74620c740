/*
 * Draws the header bar of the user's posts screen: a back icon on the left that calls onBack, a
 * bold centered title, and the number of loaded posts on the right.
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
import com.example.chatapp.network.dto.PostDTO

@Composable
private fun MyPostsHeaderContent(
    onBack: () -> Unit,
    myPosts: MutableState<List<PostDTO>>
) {
    // All three children share one Box and are placed by align, so the title stays centered
    // whatever the width of the icon or the count text.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it.
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            tint = Color.Unspecified,
            modifier = Modifier.size(24.dp).clickable(onClick = { onBack() }).align(
                Alignment.CenterStart
            )
        )
        Text(
            text = "我的发布",
            fontSize = 16.sp,
            color = Color.Unspecified,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(
                Alignment.Center
            )
        )
        // The count reads myPosts.value, so it reflects only the pages loaded so far and
        // recomposes as pages are appended or the list is refreshed.
        Text(
            text = "${myPosts.value.size}篇",
            fontSize = 14.sp,
            color = Color(0xFF999999),
            modifier = Modifier.align(
                Alignment.CenterEnd
            )
        )
    }
}
