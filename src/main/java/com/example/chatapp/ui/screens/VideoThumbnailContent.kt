/*
 * Draws a full-width, 150 dp clickable video preview. Tapping passes the video URL to the caller's
 * callback, while the thumbnail URL only decides what is drawn. With a non-empty thumbnail URL,
 * Coil loads the image and crops it to fill the box, and a translucent circular play badge is
 * centered on top. Otherwise only a 48 dp white video icon is shown.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.chatapp.R

@Composable
fun VideoThumbnailContent(
    onVideoClick: (String) -> Unit,
    videoUrl: String,
    thumbUrl: String
) {
    // The click is attached to the outer box, so it covers the thumbnail, the badge and the
    // fallback icon alike.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clickable { onVideoClick(videoUrl) },
        contentAlignment = Alignment.Center
    ) {
        // Only an empty string counts as "no thumbnail"; a non-empty URL that fails to load still
        // takes this branch.
        if (thumbUrl.isNotEmpty()) {
            // 显示视频缩略图
            AsyncImage(
                model = thumbUrl,
                contentDescription = "视频缩略图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            
            // 添加播放按钮覆盖层
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = Color.Black.copy(alpha = 0.5f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The badge box comes after the image, so it paints above it. The 28 dp icon
                // inside the 48 dp circle leaves a 10 dp dark ring on each side.
                Icon(
                    painter = painterResource(id = R.drawable.ic_media_video),
                    contentDescription = "视频",
                    modifier = Modifier.size(28.dp),
                    tint = Color.White
                )
            }
        } else {
            // 没有缩略图时显示默认视频图标
            Icon(
                painter = painterResource(id = R.drawable.ic_media_video),
                contentDescription = "视频",
                modifier = Modifier.size(48.dp),
                tint = Color.White
            )
        }
    }
}
