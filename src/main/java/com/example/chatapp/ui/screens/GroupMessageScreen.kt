package com.example.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chatapp.R

/**
 * The LazyItemScope receiver means this can only be passed as lazy list item content, such as a
 * loading row at the end of the list.
 */
internal val lambda1: @Composable LazyItemScope.() -> Unit = {
    Text(text = "加载中...", modifier = Modifier.padding(8.dp))

}
/**
 * Same gallery icon as lambda10, but 20.dp and untinted, so it takes the surrounding content
 * color. The two are independent, so editing one leaves the other unchanged.
 */
internal val lambda2: @Composable () -> Unit = {
    Icon(painterResource(android.R.drawable.ic_menu_gallery), contentDescription = "图片", modifier = Modifier.size(20.dp))

}
internal val lambda3: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_file), contentDescription = "文件", modifier = Modifier.size(20.dp))

}
internal val lambda4: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_send), contentDescription = "发送", modifier = Modifier.size(24.dp), tint = AppColors.PrimaryBlue)

}
/**
 * With no size modifier, the icon draws at the drawable's intrinsic size, or 24.dp if it has none.
 */
internal val lambda5: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_tile), contentDescription = "返回", tint = Color.Black)

}
internal val lambda6: @Composable () -> Unit = {
    Icon(painter = painterResource(android.R.drawable.ic_media_play), contentDescription = "播放", modifier = Modifier.size(32.dp), tint = Color.White)

}
/**
 * Image does not read the content color, so white is forced through a ColorFilter.
 */
internal val lambda7: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.ic_download), contentDescription = "下载", modifier = Modifier.size(22.dp), colorFilter = ColorFilter.tint(Color.White))

}
internal val lambda8: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_vibrator), contentDescription = "震动", modifier = Modifier.size(20.dp), tint = Color.Black)

}
/**
 * This is only a 12.dp vertical gap, not an icon.
 */
internal val lambda9: @Composable () -> Unit = {
    Spacer(Modifier.height(12.dp))

}
/**
 * Tinted onSurfaceVariant so it follows the theme.
 */
internal val lambda10: @Composable () -> Unit = {
    Icon(painterResource(android.R.drawable.ic_menu_gallery), contentDescription = "图片", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)

}
internal val lambda11: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_file), contentDescription = "文件", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)

}
