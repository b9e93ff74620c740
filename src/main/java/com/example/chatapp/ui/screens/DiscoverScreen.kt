/*
 * Renders the community feed and pages through it with UserRepository.listPosts. DiscoverScreen
 * keeps the post list, the loading flags and the page counter as remembered state. One effect
 * loads page 1 whenever postRefreshKey changes. A second effect watches the last visible item
 * index and feeds it to a LoadMoreOnScroll collector, which receives those same state holders.
 * loadMorePosts takes the same holders and appends the next page to them. The override maps are
 * handed to every row, so counts changed elsewhere appear without a reload. CommunityPostItem
 * draws one card from a PostDTO plus the counts its caller supplies.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.PostDTO
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 社区：the feed, newest first, 20 a page, reloaded whenever postRefreshKey changes. Counts changed
 * in the detail screen come in through the override maps, keyed by post id.
 */
@Composable
fun DiscoverScreen(
    onOpenPostDetail: (String) -> Unit,
    onOpenMyPosts: () -> Unit,
    onOpenMyComments: () -> Unit,
    onOpenPublishPost: () -> Unit,
    postCommentOverrides: Map<String, Int>,
    postLikeOverrides: Map<String, Pair<Boolean, Int>>,
    postShareOverrides: Map<String, Int>,
    postRefreshKey: Long
) {
    // These holders are kept with remember, so they survive recomposition but reset when the
    // screen leaves composition.
    val posts = remember { mutableStateOf<List<PostDTO>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Paging starts at 1. After any finished load, currentPage names the last page requested
    // successfully, because a failed load steps the counter back.
    val currentPage = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val pageSize = 20
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // First page, again after publishing (the key changes).
    LaunchedEffect(postRefreshKey) {
        // Resetting currentPage and hasMore lets paging start again after a refresh, even if the
        // feed had ended before. While loading is true, the list shows only a spinner, so the old
        // posts vanish during the refresh.
        loading.value = true
        currentPage.value = 1
        hasMore.value = true
        // Any non-success result becomes an empty list, which the UI shows as "暂无帖子" rather than
        // as an error.
        posts.value = when (val r = UserRepository.listPosts(1, pageSize)) {
            is Result.Success -> r.data.list
            else -> emptyList()
        }
        loading.value = false
    }

    // The key is the remembered listState, so this collector starts once and lives as long as the
    // screen. snapshotFlow emits the index of the last visible item whenever it changes, and null
    // when nothing is laid out.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(LoadMoreOnScroll<Int?>(posts, loading, loadingMore, hasMore, scope, pageSize, currentPage))
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("社区", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f))
                    Text("我的动态", fontSize = 14.sp, color = Color(0xFF1A73E8), modifier = Modifier.clickable { onOpenMyPosts() }.padding(horizontal = 8.dp))
                    Text("我的评论", fontSize = 14.sp, color = Color(0xFF1A73E8), modifier = Modifier.clickable { onOpenMyComments() }.padding(horizontal = 8.dp))
                    Text("发布", fontSize = 14.sp, color = Color(0xFF07C160), modifier = Modifier.clickable { onOpenPublishPost() }.padding(start = 8.dp))
                }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
                // The three branches are exclusive: spinner while loading, the empty hint for no
                // posts, and otherwise the posts plus an optional footer.
                if (loading.value) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF07C160))
                        }
                    }
                } else if (posts.value.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            Text("暂无帖子", fontSize = 16.sp, color = Color.Gray)
                        }
                    }
                } else {
                    // The list is read once, so count, keys, content types and rows all see the
                    // same list in this pass, even if posts.value changes.
                    val items = posts.value
                    // Each item is keyed through PostKeyAt with the post id, and posts appended by
                    // paging keep their ids.
                    items(
                        count = items.size,
                        key = PostKeyAt({ it.id }, items),
                        contentType = PostContentTypeAt(NoContentType, items)
                    ) { index ->
                        PostItemContent(items, postCommentOverrides, postLikeOverrides, postShareOverrides) { onOpenPostDetail(it.id) }(this, index)
                    }
                    // The footer spinner appears only below existing posts, never on an empty
                    // feed.
                    if (loadingMore.value) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07C160), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Next feed page; only an empty page ends paging. */
internal fun loadMorePosts(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    currentPage: MutableState<Int>,
    posts: MutableState<List<PostDTO>>
) {
    // Returns at once while a page is in flight or after the feed has ended, so repeated scroll
    // signals do not start overlapping requests.
    if (loadingMore.value || !hasMore.value) return
    scope.launch {
        loadingMore.value = true
        // The counter is bumped before the request, for example from 1 to 2. On failure it drops
        // back to 1, so the next attempt asks for page 2 again. On an empty page it stays at 2,
        // and hasMore being false blocks further calls until a refresh resets it.
        currentPage.value++
        when (val result = UserRepository.listPosts(currentPage.value, pageSize)) {
            is Result.Success -> {
                val list = result.data.list
                // A short page does not end paging. With 20, then 7, then 0 posts, the 7 are
                // appended and paging stops only after the following empty request.
                if (list.isEmpty()) hasMore.value = false else posts.value = posts.value + list
            }
            else -> currentPage.value--
        }
        // The flag is cleared after success and failure alike, so the next scroll signal can try
        // again.
        loadingMore.value = false
    }
}

/** One feed card: author, text, up to nine images, location and time, like / comment / share counts. */
@Composable
fun CommunityPostItem(
    post: PostDTO,
    comments: Int,
    likes: Int,
    isLiked: Boolean,
    shares: Int,
    onClick: () -> Unit,
    onLike: () -> Unit
) {
    // The whole card opens the detail view. The like row has its own clickable, which takes taps
    // inside it, so a tap there calls onLike and not onClick.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NetworkAvatar(avatarUrl = post.user_avatar, name = post.user_name, size = 40)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(post.user_name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(formatPostTime(post.publish_time), fontSize = 12.sp, color = Color(0xFF999999))
                }
            }
            if (post.content.isNotEmpty()) {
                // Long text is cut at six lines and ends with an ellipsis.
                Text(post.content, modifier = Modifier.padding(top = 8.dp), fontSize = 15.sp, color = Color(0xFF333333), maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
            if (post.images.isNotEmpty()) {
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    val gap = 4.dp
                    // Three cells and two gaps fill the width exactly. On a 300.dp box, each cell
                    // is (300 − 8) / 3 ≈ 97.3.dp.
                    val cell = (maxWidth - gap * 2) / 3
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        // take(9) drops images past the ninth, and chunked(3) forms rows of up to
                        // three. For example, 5 images give a row of 3 and a row of 2, aligned to
                        // the start.
                        post.images.take(9).chunked(3).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                row.forEach { url ->
                                    AsyncImage(
                                        model = url,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(cell).clip(RoundedCornerShape(6.dp))
                                    )
                                }
                            }
                        }
                    }
                }
            }
            if (post.location.isNotEmpty()) {
                Text(post.location, modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp, color = Color(0xFF999999))
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceAround) {
                Row(Modifier.clickable { onLike() }, verticalAlignment = Alignment.CenterVertically) {
                    // The heart glyph and its colour follow isLiked. The like count next to it
                    // comes from the caller, so overrides apply.
                    Text(if (isLiked) "♥" else "♡", fontSize = 14.sp, color = if (isLiked) Color(0xFFFF3B30) else Color(0xFF999999))
                    Text(" $likes", fontSize = 13.sp, color = Color(0xFF666666))
                }
                // The comment and share counts are display-only; tapping them falls through to the
                // card's onClick.
                Text("💬 $comments", fontSize = 13.sp, color = Color(0xFF666666))
                Text("↗ $shares", fontSize = 13.sp, color = Color(0xFF666666))
            }
        }
    }
}
