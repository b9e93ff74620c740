/*
 * Draws the profile screen's top bar as one full-width Box holding a back icon pinned to the
 * start, a centred bold title and, only while isLoading is true, a small progress spinner pinned
 * to the end. Tapping the icon calls onBack. The bar keeps no state, so the caller decides when
 * loading shows and what going back does.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

/**
 * 顶部导航栏
 */
@Composable
internal fun ProfileEditTopBar(
    isLoading: Boolean,
    onBack: () -> Unit
) {
    // The Box overlaps its children instead of laying them out in a row. contentAlignment Center
    // keeps the title in the true middle whatever the icon's width, while the icon and spinner use
    // align to override it. Color.Unspecified keeps the drawable's own colours untinted.
    Box(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // 返回按钮
        Icon(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = "返回",
            tint = Color.Unspecified,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(24.dp)
                .clickable { onBack() }
        )
        
        // 标题
        Text(
            text = "个人资料",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        
        // 加载指示器（右侧）
        if (isLoading) {
            // This is the same green as the avatar prompt in the profile header.
            val primaryColor = Color(0xFF07C160)
            // At 20dp with a 2dp stroke, the spinner is slightly smaller than the 24dp back icon
            // on the opposite side.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(20.dp),
                color = primaryColor,
                strokeWidth = 2.dp
            )
        }
    }
}
