/*
 * Shows one post with its paged comments, a like and share bar, a comment input row and a
 * full-screen image viewer, along with the card drawn for each comment. PostDetailScreen keeps all
 * page data in remembered state. loadPostDetail fetches the post and the first comment page, and
 * loadMoreComments appends later pages as the list nears its end. A counter bumped by each full
 * load lets a slower append see that a reload happened meanwhile and drop its page. A nested
 * scroll connection turns an overscroll at the top into a pull-to-refresh that reruns the full
 * load, and likes and shares reach the caller through the callback parameters only after the
 * repository call succeeds.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.PostCommentDTO
import com.example.chatapp.network.dto.PostDetailDTO
import com.example.chatapp.ui.components.NetworkAvatar
import com.example.chatapp.ui.components.ShareDialog
import kotlinx.coroutines.launch

/**
 * The callbacks let the caller mirror changes in its own data: onLikeChanged gets the server's
 * liked flag and count, and onShare gets the share count after a recorded share.
 */
@Composable
fun PostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    onCommentChanged: (String, Int) -> Unit = { _, _ -> },
    onLikeChanged: (String, Boolean, Int) -> Unit = { _, _, _ -> },
    onShare: (String, Int) -> Unit = { _, _ -> },
    onUserClick: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    
    // Stays null until a getPostDetail call succeeds. A failed reload keeps the previous post, and
    // null after loading has finished shows the not-found message.
    val post = remember { mutableStateOf<PostDetailDTO?>(null) }
    val comments = remember { mutableStateOf<List<PostCommentDTO>>(emptyList()) }
    // These three are copied from the post on each load and then updated separately by like and
    // share actions, so the header can change without replacing the whole post.
    val isLiked = remember { mutableStateOf(false) }
    val likeCount = remember { mutableStateOf(0) }
    val shareCount = remember { mutableStateOf(0) }
    // Starts true so the first frame shows the spinner rather than the not-found message, which
    // needs the post to be null and loading to be finished.
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Last comment page already appended; page 1 always comes from loadPostDetail.
    val currentPage = remember { mutableStateOf(1) }
    val loadGeneration = remember { mutableStateOf(0) }
    val pageSize = 20
    // Becomes false only when a later page comes back empty. A short page does not stop paging, so
    // one more request is made and it returns the empty page.
    val hasMoreComments = remember { mutableStateOf(true) }
    
    val commentInput = remember { mutableStateOf("") }
    val showShareDialog = remember { mutableStateOf(false) }
    val fullScreenImageUrl = remember { mutableStateOf<String?>(null) }
    
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    
    // Launches in the remembered scope rather than an effect scope, so it keeps running when the
    // refresh effect restarts. Page, hasMore and the generation are reset before any request, so
    // an append still in flight sees the new generation and is discarded.
    fun loadPostDetail() {
        coroutineScope.launch {
            isLoading.value = true
            loadGeneration.value++
            currentPage.value = 1
            hasMoreComments.value = true
            
            // Only success touches the post; on failure the old post and counts remain.
            when (val result = UserRepository.getPostDetail(postId)) {
                is Result.Success -> {
                    post.value = result.data
                    isLiked.value = result.data.is_liked
                    likeCount.value = result.data.likes
                    shareCount.value = result.data.shares
                }
                else -> {}
            }
            
            // The first page is requested even when the post call failed. A failed comment call
            // empties the list rather than keeping the old comments.
            when (val commentResult = UserRepository.listPostComments(postId, 1, pageSize)) {
                is Result.Success -> {
                    comments.value = commentResult.data
                }
                else -> {
                    comments.value = emptyList()
                }
            }
            
            isLoading.value = false
        }
    }
    
    fun loadMoreComments() {
        // Stops a second append while one is in flight and stops paging past the end; the scroll
        // collector checks the same flags before calling.
        if (isLoadingMore.value || !hasMoreComments.value) return
        
        coroutineScope.launch {
            isLoadingMore.value = true
            // The request fetches the page after the last one appended. The page number moves
            // forward only when that page arrives for the same load it was requested in.
            val nextPage = currentPage.value + 1
            // Captured before the request. Example: page 3 is requested at generation 2, then a
            // pull-to-refresh moves the generation to 3 and the page back to 1. When page 3
            // arrives the generations differ, so it is dropped and paging resumes from page 2.
            val generation = loadGeneration.value
            
            // A failed request leaves currentPage unchanged, so the next trigger asks for the same
            // page again.
            when (val result = UserRepository.listPostComments(postId, nextPage, pageSize)) {
                is Result.Success -> if (generation == loadGeneration.value) {
                    currentPage.value = nextPage
                    if (result.data.isEmpty()) {
                        hasMoreComments.value = false
                    } else {
                        comments.value = comments.value + result.data
                    }
                }
                else -> {}
            }
            
            // Cleared in every case, including a dropped or failed page, so later scrolls can
            // trigger again.
            isLoadingMore.value = false
        }
    }
    
    // Downward overscroll added up in pixels; any positive value shows the top spinner overlay.
    val pullDistance = remember { mutableStateOf(0f) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Pull distance needed for a refresh; the added-up value is capped at 1.5 times this, which is
    // 300.
    val triggerThreshold = 200f
    
    // Pulling down at the very top accumulates an offset; releasing past the threshold requests a refresh.
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // A negative consumed y is an upward drag that the list scrolled by, so the
                // keyboard is hidden once the user scrolls on by more than a pixel.
                if (consumed.y < -1f) {
                    keyboardController?.hide()
                }
                
                // Only drags count, not flings, and only with the first item at offset zero, so a
                // pull registers just when there is nothing left to scroll back. Returning the
                // whole available y claims it so no parent sees it. Example: leftovers of 120 and
                // 150 add up to 270, under the cap of 300.
                if (source == NestedScrollSource.UserInput && available.y > 0 && listState.firstVisibleItemIndex == 0 && 
                    listState.firstVisibleItemScrollOffset == 0) {
                    pullDistance.value = (pullDistance.value + available.y).coerceAtMost(triggerThreshold * 1.5f)
                    return Offset(0f, available.y)
                }
                
                return Offset.Zero
            }
            
            /**
             * Runs when the gesture's fling phase ends. It sets the refresh flag only if the pull
             * reached 200, so the 270 example refreshes. It always clears the distance, which
             * hides the overlay unless a load is running. Returning all available velocity keeps
             * it from a parent.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (pullDistance.value >= triggerThreshold) {
                    isRefreshing.value = true
                }
                pullDistance.value = 0f
                return available
            }
        }
    }
    
    // Keyed on the flag: setting it true restarts this effect, which clears it so a later pull can
    // set it again. The load survives the restart that the clearing causes because loadPostDetail
    // launches in the remembered scope.
    LaunchedEffect(isRefreshing.value) {
        if (isRefreshing.value) {
            isRefreshing.value = false
            loadPostDetail()
        }
    }
    
    // Runs the first load, and runs it again whenever postId changes; while loading, the list
    // holds only the spinner.
    LaunchedEffect(postId) {
        loadPostDetail()
    }
    
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the last visible index changes, and the comment count and
        // flags are read at that moment rather than watched. Indices include the header and
        // spacer, so with 20 comments at indices 2 to 21 the check passes once index 17 is
        // visible. With no comments, the placeholder at index 2 already passes, so page 2 is
        // requested and an empty reply ends paging.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex != null && 
                    lastVisibleIndex >= comments.value.size - 3 && 
                    !isLoading.value && 
                    !isLoadingMore.value && 
                    hasMoreComments.value) {
                    loadMoreComments()
                }
            }
    }
    
    val interactionSource = remember { MutableInteractionSource() }
    // The clickable has no ripple and catches taps that the children do not handle, hiding the
    // keyboard and clearing focus.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { 
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
            ),
        color = Color(0xFFF5F5F5)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                PostDetailTopBar(onBack = onBack)
            }
            
            // A post still null after a finished load means getPostDetail failed; the list and the
            // input row are then not shown.
            if (post.value == null && !isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "帖子不存在",
                        color = Color(0xFF999999),
                        fontSize = 16.sp
                    )
                }
            } else {
                // weight(1f) gives the list all the height left between the top bar and the input
                // row below it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .nestedScroll(nestedScrollConnection)
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState
                    ) {
                        // Any load, including a refresh, replaces the whole list with this one
                        // spinner item until it ends.
                        if (isLoading.value) {
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(32.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(32.dp),
                                        color = Color(0xFF007AFF)
                                    )
                                }
                            }
                        } else if (post.value != null) {
                            item {
                                // commentCount is the number of comments loaded so far, not a
                                // total from the post. The header receives the share dialog flag
                                // itself.
                                PostDetailHeader(
                                    post = post.value!!,
                                    onUserClick = onUserClick,
                                    onImageClick = { imageUrl ->
                                        fullScreenImageUrl.value = imageUrl
                                    },
                                    onLikeClick = { action ->
                                        coroutineScope.launch {
                                            // Any action other than the literal like is sent as
                                            // unlike. State is set from the server's reply rather
                                            // than toggled locally, and nothing changes if the
                                            // call fails.
                                            val actionStr = if (action == "like") "like" else "unlike"
                                            when (val result = UserRepository.togglePostLike(postId, actionStr)) {
                                                is Result.Success -> {
                                                    isLiked.value = result.data.is_liked
                                                    likeCount.value = result.data.likes
                                                    onLikeChanged(postId, result.data.is_liked, result.data.likes)
                                                }
                                                else -> {}
                                            }
                                        }
                                    },
                                    isLiked = isLiked.value,
                                    likeCount = likeCount.value,
                                    onCommentClick = {
                                        focusRequester.requestFocus()
                                    },
                                    commentCount = comments.value.size,
                                    showShareDialog = showShareDialog,
                                    shareCount = shareCount.value
                                )
                            }
                            item {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            if (comments.value.isEmpty()) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(32.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "暂无评论，快来发表第一条评论吧~",
                                            color = Color(0xFF999999),
                                            fontSize = 14.sp
                                        )
                                    }
                                }
                            } else {
                                // The items have no keys, so each is identified by its position.
                                items(comments.value) { comment ->
                                    CommentItem(
                                        comment = comment,
                                        onUserClick = onUserClick
                                    )
                                }
                                // The paging spinner appears only below existing comments, never
                                // with the empty placeholder.
                                if (isLoadingMore.value) {
                                    item {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(16.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(24.dp),
                                                color = Color(0xFF007AFF),
                                                strokeWidth = 2.dp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // Overlay spinner drawn over the list while loading or during a pull; its look
                    // does not follow the pull amount.
                    if (isLoading.value || pullDistance.value > 0f) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 8.dp)
                                .size(28.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color(0xFF07C160),
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
                
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    // The value CommentInputRow returns is itself invoked here. It gets the shared
                    // input text and comments states and the caller's onCommentChanged.
                    CommentInputRow(
                        focusRequester = focusRequester,
                        commentText = commentInput,
                        scope = coroutineScope,
                        postId = postId,
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        onCommentChanged = onCommentChanged,
                        context = context,
                        comments = comments
                    )()
                }
            }
        }
    }
    
    // The header opens this through showShareDialog, and it also needs a loaded post for the
    // content and avatar it shows.
    if (showShareDialog.value && post.value != null) {
        ShareDialog(
            postId = postId,
            postContent = post.value!!.content,
            postAuthorAvatar = post.value!!.user_avatar,
            scope = coroutineScope,
            onDismiss = { showShareDialog.value = false },
            onShareSuccess = {
                coroutineScope.launch {
                    // The count rises and onShare is called only when sharePost succeeds; the
                    // dialog's own success callback alone changes nothing.
                    if (UserRepository.sharePost(postId) is Result.Success) {
                        shareCount.value++
                        onShare(postId, shareCount.value)
                    }
                }
            }
        )
    }
    
    // A tapped header image sets the URL, which opens the viewer; setting it back to null closes
    // the viewer.
    fullScreenImageUrl.value?.let { imageUrl ->
        Dialog(
            onDismissRequest = { fullScreenImageUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // usePlatformDefaultWidth false lets this black box span the full screen width. A tap
            // anywhere on it closes the viewer, just as the close button does.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { fullScreenImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "全屏图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .size(36.dp)
                        .clickable { fullScreenImageUrl.value = null },
                    shape = CircleShape,
                    color = Color(0x73000000)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.padding(10.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Draws one comment card. Tapping the avatar or the name opens the author only when user_id is
 * non-empty.
 */
@Composable
fun CommentItem(
    comment: PostCommentDTO,
    onUserClick: (String) -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.padding(12.dp)
        ) {
            NetworkAvatar(
                avatarUrl = comment.user_avatar,
                name = comment.user_name,
                size = 36,
                modifier = Modifier.clickable { 
                    if (comment.user_id.isNotEmpty()) onUserClick(comment.user_id) 
                }
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the name take the row's spare width, so the time stays at
                    // the right edge.
                    Text(
                        text = comment.user_name,
                        modifier = Modifier.weight(1f).clickable { 
                            if (comment.user_id.isNotEmpty()) onUserClick(comment.user_id) 
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = formatPostTime(comment.publish_time),
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
                
                // The meta line appears when there is a region, a gender or a positive age, and
                // each separator needs a field on both sides. Example: a region, an empty gender
                // and age 25 give the region, a dot and 25岁; a gender alone gives just the gender.
                if (comment.user_region.isNotEmpty() || comment.user_gender.isNotEmpty() || comment.user_age > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (comment.user_region.isNotEmpty()) {
                            Text(
                                text = comment.user_region,
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }
                        if (comment.user_region.isNotEmpty() && (comment.user_gender.isNotEmpty() || comment.user_age > 0)) {
                            Text(
                                text = " · ",
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }
                        if (comment.user_gender.isNotEmpty()) {
                            // Only the one gender value compared here is drawn blue; every other
                            // non-empty value is pink.
                            Text(
                                text = comment.user_gender,
                                color = if (comment.user_gender == "男") Color(0xFF5AA7FF) else Color(0xFFFF6B81),
                                fontSize = 12.sp
                            )
                        }
                        if (comment.user_gender.isNotEmpty() && comment.user_age > 0) {
                            Text(
                                text = " · ",
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }
                        if (comment.user_age > 0) {
                            Text(
                                text = "${comment.user_age}岁",
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                
                Text(
                    text = comment.content,
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF333333),
                    fontSize = 14.sp
                )
            }
        }
    }
}
