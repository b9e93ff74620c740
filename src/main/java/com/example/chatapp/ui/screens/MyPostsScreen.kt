/*
 * Shows the posts returned by UserRepository.listMyPosts as a paged list with pull-to-refresh and
 * a delete action on each post. MyPostsScreen keeps its paging state in remembered mutable states.
 * refreshPosts resets that state to page 1 and replaces the list, while a snapshotFlow on the last
 * visible index appends the next page as the user nears the end. A nested scroll connection turns
 * downward overscroll at the top of the list into a refresh request through needRefresh.
 * MyPostItem draws one card and confirms in a dialog before calling onDelete, which the screen
 * turns into a delete request followed by a full refresh.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.PostDTO
import com.example.chatapp.network.dto.PostListResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The override maps are keyed by post id and take precedence over the counts carried in each
 * PostDTO, so counts changed elsewhere show here without a reload.
 */
@Composable
fun MyPostsScreen(
    onBack: () -> Unit,
    onPostClick: (String) -> Unit = {},
    commentOverrides: Map<String, Int> = emptyMap(),
    likeOverrides: Map<String, Pair<Boolean, Int>> = emptyMap(),
    shareOverrides: Map<String, Int> = emptyMap(),
    modifier: Modifier = Modifier
) {
    // Holds every post loaded so far across pages; refreshPosts replaces it and load-more appends
    // to it.
    val myPosts = remember { mutableStateOf<List<PostDTO>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Number of the last page that loaded successfully; paging starts from 1 after every refresh.
    val currentPage = remember { mutableStateOf(1) }
    // Cleared only when a load-more returns an empty page; each refresh sets it back to true.
    val hasMore = remember { mutableStateOf(true) }
    // Kept so that refreshPosts can cancel an append that is still running before it resets the
    // list.
    val loadMoreJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val pageSize = 20
    val listState = rememberLazyListState()

    // 下拉刷新
    val refreshThreshold = 200f
    // Pixels of downward overscroll gathered at the top of the list, capped at 1.5 × 200 = 300 and
    // cleared when a fling ends.
    val refreshOffset = remember { mutableStateOf(0f) }
    // Carries the refresh request out of the non-composable scroll callback into the
    // LaunchedEffect below.
    val needRefresh = remember { mutableStateOf(false) }

    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Acts only when the list sits exactly at its top and a downward delta is left
                // over, and it consumes all of that delta. Three leftover drags of 80 give 80,
                // 160, then 240.
                if (available.y > 0 && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
                    refreshOffset.value = minOf(refreshOffset.value + available.y, refreshThreshold * 1.5f)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }
            /**
             * When the gesture ends, an offset of 240 reaches the 200 threshold and requests a
             * refresh, while 150 does not; the offset is reset either way. It reports all
             * remaining velocity as consumed.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (refreshOffset.value >= refreshThreshold) {
                    needRefresh.value = true
                }
                refreshOffset.value = 0f
                return available
            }
        }
    }

    // Reloads the first page and resets paging state
    fun refreshPosts() {
        // Cancelling first means a page still in flight is dropped by its isActive check instead
        // of being appended to the new first page.
        loadMoreJob.value?.cancel()
        loadingMore.value = false
        scope.launch {
            // While loading is true the list content is replaced by a spinner and the load-more
            // collector returns early.
            loading.value = true
            currentPage.value = 1
            hasMore.value = true
            val r = UserRepository.listMyPosts(1, pageSize)
            // The result data is cast to PostListResponse. On failure the list is emptied, so the
            // empty-state text appears.
            if (r is Result.Success) myPosts.value = (r.data as PostListResponse).list
            else myPosts.value = emptyList()
            loading.value = false
        }
    }

    // The effect restarts each time the flag changes value. Setting it back to false restarts it
    // once more with false, which does nothing, so every pull triggers one refresh.
    LaunchedEffect(needRefresh.value) {
        if (needRefresh.value) {
            needRefresh.value = false
            refreshPosts()
        }
    }

    // Loads the first page once when the screen enters composition.
    LaunchedEffect(Unit) {
        refreshPosts()
    }

    LaunchedEffect(listState) {
        // Emits only when the index of the last visible row changes, not on every scroll pixel.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex == null || myPosts.value.isEmpty() || loading.value || loadingMore.value || !hasMore.value) return@collect
                // An index at or past the list size belongs to the trailing spinner row, not to a
                // post.
                if (lastVisibleIndex >= myPosts.value.size) return@collect
                // With 20 posts loaded, a last visible index of 15 to 19 starts the next page.
                if (lastVisibleIndex >= myPosts.value.size - 5) {
                    loadMoreJob.value = scope.launch {
                        loadingMore.value = true
                        // The page number advances only after the request succeeds.
                        val nextPage = currentPage.value + 1
                        val result = UserRepository.listMyPosts(nextPage, pageSize)
                        // Drops the result when refreshPosts cancelled this job during the
                        // request.
                        if (!isActive) return@launch
                        if (result is Result.Success) {
                            currentPage.value = nextPage
                            val list = (result.data as PostListResponse).list
                            // An empty page stops further loading until the next refresh, though
                            // the page number has already advanced.
                            if (list.isEmpty()) hasMore.value = false
                            else myPosts.value = myPosts.value + list
                        }
                        // A failed request leaves currentPage unchanged, so the next trigger asks
                        // for the same page again.
                        loadingMore.value = false
                    }
                }
            }
    }

    // A fixed top bar sits above a list area that takes the rest of the height.
    Surface(modifier = modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(Modifier.fillMaxSize()) {
            // 顶栏固定
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("← 返回", fontSize = 14.sp, color = Color(0xFF1A73E8)) }
                    Text("我的动态", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    // Fills the right side opposite the back button so that the weighted title
                    // sits between them.
                    Spacer(Modifier.size(44.dp))
                }
            }
            // 列表区域（带下拉刷新）
            Box(Modifier.weight(1f).nestedScroll(nestedScrollConnection)) {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // Exactly one of three states shows: a full-load spinner, an empty message, or
                    // the posts.
                    if (loading.value) {
                        item {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(modifier = Modifier.size(48.dp), color = Color(0xFF1A73E8))
                                    Spacer(Modifier.height(12.dp))
                                    Text("加载中...", fontSize = 16.sp, color = Color.Gray)
                                }
                            }
                        }
                    } else if (myPosts.value.isEmpty()) {
                        item {
                            Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                                Text("暂无动态", fontSize = 16.sp, color = Color.Gray)
                            }
                        }
                    } else {
                        // Keying by id keeps each row's remembered state, such as its open delete
                        // dialog, with the same post when items shift. A likeOverrides entry of
                        // (true, 5) shows a liked post with 5 likes whatever the DTO says.
                        items(myPosts.value, key = { it.id }) { post ->
                            MyPostItem(
                                post = post,
                                commentCount = commentOverrides[post.id] ?: post.comments,
                                likeCount = likeOverrides[post.id]?.second ?: post.likes,
                                isLiked = likeOverrides[post.id]?.first ?: post.is_liked,
                                shareCount = shareOverrides[post.id] ?: post.shares,
                                onClick = { onPostClick(post.id) },
                                onDelete = {
                                    scope.launch {
                                        // The list is reloaded only after a successful delete; a
                                        // failed delete leaves the list as it is.
                                        if (UserRepository.deletePost(post.id) is Result.Success) {
                                            refreshPosts()
                                        }
                                    }
                                }
                            )
                        }
                        // This row's index equals the number of posts, which the collector's size
                        // check ignores.
                        if (loadingMore.value) {
                            item {
                                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF1A73E8))
                                }
                            }
                        }
                    }
                }
                // 下拉刷新指示器
                if (loading.value || refreshOffset.value > 0) {
                    Box(
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp).size(28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07C160), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}

/**
 * The count parameters default to the DTO's own values when the caller passes no overrides.
 */
@Composable
fun MyPostItem(
    post: PostDTO,
    commentCount: Int = post.comments,
    likeCount: Int = post.likes,
    isLiked: Boolean = post.is_liked,
    shareCount: Int = post.shares,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Each card has its own remembered dialog flag, so only the card that was tapped opens a
    // dialog.
    val showDeleteDialog = remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(post.content, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
                // The chip's own clickable takes the tap, so pressing delete does not also run the
                // card's onClick.
                Surface(
                    modifier = Modifier.clickable { showDeleteDialog.value = true },
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFF3B30)
                ) {
                    Text(
                        "删除",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
            if (post.images.isNotEmpty()) {
                // At most four thumbnails are shown, whatever the number of images.
                val imgs = post.images.take(4)
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    val gap = 4.dp
                    // Four cells and three gaps fill the width. A maxWidth of 328dp gives (328 −
                    // 12) / 4 = 79dp per cell. Fewer images keep that size and leave space on the
                    // right.
                    val cell = (maxWidth - gap * 3) / 4
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        imgs.forEach { url ->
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
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The location and its separator appear only when the location is non-empty.
                if (post.location.isNotEmpty()) {
                    Text(post.location, color = Color(0xFF999999), fontSize = 12.sp)
                    Text(" · ", color = Color(0xFF999999), fontSize = 12.sp)
                }
                Text(post.publish_time, color = Color(0xFF999999), fontSize = 12.sp)
                // The weight pushes the like and comment counts to the right end of the row.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // The heart only reflects isLiked; it has no click handler.
                    Surface(modifier = Modifier.size(20.dp), shape = CircleShape, color = if (isLiked) Color(0xFFFF3B30) else Color.Transparent) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                if (isLiked) "♥" else "♡",
                                fontSize = 12.sp,
                                color = if (isLiked) Color.White else Color(0xFF999999)
                            )
                        }
                    }
                    Text(likeCount.toString(), modifier = Modifier.padding(start = 4.dp), color = Color(0xFF999999), fontSize = 12.sp)
                    Text("  💬 ", color = Color(0xFF999999), fontSize = 12.sp)
                    Text(commentCount.toString(), color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
        }
    }

    // The dialog is composed alongside the Card inside this item, so it closes if the item leaves
    // composition.
    if (showDeleteDialog.value) {
        Dialog(onDismissRequest = { showDeleteDialog.value = false }) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("删除动态", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Text("确定删除这条动态吗？", fontSize = 14.sp, color = Color(0xFF666666))
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { showDeleteDialog.value = false }) {
                            Text("取消", color = Color(0xFF999999))
                        }
                        // The dialog is closed before onDelete runs, so it cannot be tapped twice
                        // while the delete request is pending.
                        TextButton(onClick = {
                            showDeleteDialog.value = false
                            onDelete()
                        }) {
                            Text("删除", color = Color(0xFFFF3B30))
                        }
                    }
                }
            }
        }
    }
}
