/*
 * Renders the top of a post-detail page: a bar with a back link and a title, then the post body
 * built from a PostDetailDTO. PostDetailHeader keeps no state of its own. Like state and all three
 * counts come in as parameters. Every tap goes back through a callback, except share, which sets
 * the caller's MutableState flag. formatPostTime turns publish_time into a relative label with
 * TimeFormat, which does both the parsing and the long-form output.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.chatapp.network.dto.PostDetailDTO
import com.example.chatapp.ui.components.NetworkAvatar
import com.example.chatapp.ui.util.TimeFormat
import java.util.Date

/**
 * "yyyy-MM-dd HH:mm:ss" → 刚刚 / N分钟前 / N小时前, older times as the chat separator shows them;
 * text that does not parse is shown as it is.
 */
fun formatPostTime(time: String): String {
    val date = TimeFormat.parseTime(time) ?: return time
    // Whole minutes elapsed, truncated by Long division, so 119 seconds gives 1. A publish time in
    // the future gives a negative count, which falls into the first branch.
    val minutes = (Date().time - date.time) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        // Hours are truncated too, so 150 minutes shows 2小时前. From 1440 minutes (24 hours) on, the
        // separator format is used instead.
        minutes < 24 * 60 -> "${minutes / 60}小时前"
        else -> TimeFormat.formatSeparator(date, null)
    }
}

/** 帖子详情顶部栏 */
@Composable
fun PostDetailTopBar(onBack: () -> Unit) {
    // Both texts share one fixed 52dp Box and are placed by align: the back link at the start
    // edge, the title in the centre of the full width.
    Box(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp)) {
        Text("← 返回", fontSize = 14.sp, color = Color(0xFF1A73E8), modifier = Modifier.align(Alignment.CenterStart).clickable { onBack() })
        Text("帖子详情", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A), modifier = Modifier.align(Alignment.Center))
    }
}

/**
 * The post itself: author (tap opens the profile), text, images (tap opens full screen), location
 * and time, then the like / comment / share row. onLikeClick gets "unlike" when already liked,
 * else "like".
 */
@Composable
fun PostDetailHeader(
    post: PostDetailDTO,
    onUserClick: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onLikeClick: (String) -> Unit,
    isLiked: Boolean,
    likeCount: Int,
    onCommentClick: () -> Unit,
    commentCount: Int,
    showShareDialog: MutableState<Boolean>,
    shareCount: Int
) {
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar and the name both check for a non-empty user_id, so a post without an
                // author id still shows its author, but tapping does nothing.
                NetworkAvatar(
                    avatarUrl = post.user_avatar,
                    name = post.user_name,
                    size = 44,
                    modifier = Modifier.clickable { if (post.user_id.isNotEmpty()) onUserClick(post.user_id) }
                )
                // weight(1f) gives the name column all the width left after the 44dp avatar.
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(
                        post.user_name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { if (post.user_id.isNotEmpty()) onUserClick(post.user_id) }
                    )
                    // Empty gender and non-positive age are dropped before joining. Gender 女 and
                    // age 23 give "女 · 23岁", age 0 alone leaves "女", and if both are dropped the
                    // line is omitted.
                    val info = listOfNotNull(post.user_gender.ifEmpty { null }, if (post.user_age > 0) "${post.user_age}岁" else null)
                    if (info.isNotEmpty()) Text(info.joinToString(" · "), color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
            if (post.content.isNotEmpty()) {
                Text(post.content, modifier = Modifier.padding(top = 12.dp), color = Color(0xFF333333), fontSize = 16.sp)
            }
            if (post.images.isNotEmpty()) {
                // Three square cells to a row, 4dp apart.
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    val gap = 4.dp
                    // Cell side is (available width − two gaps) / 3, so on 360dp it is (360 − 8) /
                    // 3 ≈ 117.3dp. chunked(3) splits 5 images into rows of 3 and 2, and the short
                    // row stays at the start.
                    val cell = (maxWidth - gap * 2) / 3
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        post.images.chunked(3).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                // Each image is cropped to fill its square and passes its own url
                                // to onImageClick, so the caller knows which image was tapped.
                                row.forEach { url ->
                                    AsyncImage(
                                        model = url,
                                        contentDescription = "帖子图片",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(cell).clip(RoundedCornerShape(6.dp)).clickable { onImageClick(url) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot separator follows the location only when a location exists, so a post
                // without one shows just the time.
                if (post.location.isNotEmpty()) {
                    Text(post.location, color = Color(0xFF999999), fontSize = 12.sp)
                    Text(" · ", color = Color(0xFF999999), fontSize = 12.sp)
                }
                Text(formatPostTime(post.publish_time), color = Color(0xFF999999), fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceAround) {
                // The action string comes from the isLiked passed in. The header never flips
                // isLiked or likeCount itself, so the heart and count change only when the caller
                // passes new values.
                Row(Modifier.clickable { onLikeClick(if (isLiked) "unlike" else "like") }, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isLiked) "♥" else "♡", fontSize = 16.sp, color = if (isLiked) Color(0xFFFF3B30) else Color(0xFF999999))
                    Text(" 赞 $likeCount", fontSize = 14.sp, color = Color(0xFF666666))
                }
                Row(Modifier.clickable { onCommentClick() }, verticalAlignment = Alignment.CenterVertically) {
                    Text("💬", fontSize = 14.sp)
                    Text(" 评论 $commentCount", fontSize = 14.sp, color = Color(0xFF666666))
                }
                // Sharing only sets the caller-owned flag to true; this composable never sets it
                // back to false.
                Row(Modifier.clickable { showShareDialog.value = true }, verticalAlignment = Alignment.CenterVertically) {
                    Text("↗", fontSize = 14.sp, color = Color(0xFF666666))
                    Text(" 分享 $shareCount", fontSize = 14.sp, color = Color(0xFF666666))
                }
            }
        }
    }
}
