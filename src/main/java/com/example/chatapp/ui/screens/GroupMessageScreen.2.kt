package com.example.chatapp.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.components.ChatInputBar
import com.example.chatapp.ui.components.VideoPlayerController
import com.example.chatapp.ui.components.VideoPlayer
import java.io.File
import kotlinx.coroutines.launch

/** 格式化群聊消息预览文本 */
private fun formatGroupPreview(msg: GroupMessageDTO, senderRemark: String? = null): String {
    // Own messages always show "我". Otherwise a non-empty remark wins over sender_name, and if
    // both are empty there is no name.
    val displayName = if (msg.is_self) {
        "我"
    } else {
        // 优先使用传入的备注，其次用发送者名称
        val remark = senderRemark?.takeIf { it.isNotEmpty() }
        if (remark != null) {
            remark
        } else {
            val name = msg.sender_name
            name.takeIf { it.isNotEmpty() } ?: ""
        }
    }
    // Types not listed here, text included, show the raw content.
    val content = when (msg.type) {
        "voice" -> "[语音]"
        "image" -> "[图片]"
        "video" -> "[视频]"
        "emoji" -> "[表情]"
        "post_share" -> "[帖子]"
        "group_card" -> "[群聊]"
        "card" -> "[个人名片]"
        else -> msg.content
    }
    // With no name the preview is just the content. Example: remark "Team" on an image gives
    // "Team：[图片]".
    return if (displayName.isNotEmpty()) "$displayName：$content" else content
}

@Composable
fun GroupMessageScreen(
    group: GroupChat,
    onBack: () -> Unit,
    onGroupDetail: () -> Unit = {},
    onFriendDetail: (User, String) -> Unit = { _, _ -> },
    onGroupCardClick: (String) -> Unit = {},
    onPostDetail: (String) -> Unit = {},
    onForward: (String) -> Unit = {},
    onForwardMulti: (List<String>) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val repository = remember { LocalMessageRepository.getInstance(context) }

    var messages by remember { mutableStateOf<List<Message>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isMultiSelectMode by remember { mutableStateOf(false) }
    var selectedMessages by remember { mutableStateOf(setOf<String>()) }
    var quoteMessage by remember { mutableStateOf<QuoteMessage?>(null) }

    // 图片/视频预览
    var previewMessage by remember { mutableStateOf<Message?>(null) }
    // 阅后即焚预览
    var burnPreviewMessage by remember { mutableStateOf<Message?>(null) }
    // The countdown is reset to 10 each time a burn preview opens.
    var burnCountdown by remember { mutableStateOf(10) }
    // 阅后已焚状态
    var burnedPreviewMessage by remember { mutableStateOf<Message?>(null) }
    // 输入框状态
    var inputText by remember { mutableStateOf("") }
    // 好友备注缓存
    var friendRemarks by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 当前用户名称和头像：优先取自己发出的消息，否则请求个人资料
    LaunchedEffect(Unit) {
        val currentMessages = messages
        val selfMsg = currentMessages.firstOrNull { it.isSelf }
        if (selfMsg != null) {
            // Empty name or avatar fields leave the stored session values unchanged.
            if (selfMsg.senderAvatar.isNotEmpty()) SessionManager.setAvatar(selfMsg.senderAvatar)
            if (selfMsg.senderName.isNotEmpty()) SessionManager.setName(selfMsg.senderName)
        } else {
            // On Error the session name and avatar are left as they were.
            when (val result = UserRepository.getProfile()) {
                is Result.Success -> {
                    SessionManager.setName(result.data.name)
                    SessionManager.setAvatar(result.data.avatar)
                }
                is Result.Error -> { }
            }
        }
    }

    var keyboardVisible by remember { mutableStateOf(false) }
    // 是否在底部（最新的地方）
    var isAtBottom by remember { mutableStateOf(true) }
    var isInitialLoad by remember { mutableStateOf(true) }
    // 键盘弹出后滚动到底部时抑制键盘隐藏，防止滚动动画触发 isScrollInProgress 导致键盘被收起
    var suppressKeyboardHide by remember { mutableStateOf(false) }

    // 进入聊天页面时设置当前聊天ID
    DisposableEffect(group.id) {
        // The current chat id is set per group and reset to null on leaving. The key change means
        // switching groups clears the old id before setting the new one.
        MessagePollingService.setCurrentViewingChatId(group.id)
        onDispose {
            MessagePollingService.setCurrentViewingChatId(null)
        }
    }

    // 监听滚动状态，判断用户是否已到达底部
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // When no item is laid out this falls back to index 0. The effect only reruns when the
        // first visible index or offset changes, not when the list grows.
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalCount = listState.layoutInfo.totalItemsCount
        // The last two items count as the bottom, so a partly hidden newest row or the trailing
        // loading row still counts. Example: 50 items with index 48 the last visible gives 48 >=
        // 48, so true. An empty list is always treated as at the bottom.
        isAtBottom = if (totalCount == 0) true else lastVisibleIndex >= totalCount - 2
    }

    // 键盘弹出后，用户滑动列表时收起键盘
    LaunchedEffect(listState.isScrollInProgress) {
        // Only a scroll while the keyboard is shown hides it, and never one that the code itself
        // started while suppression is on.
        if (listState.isScrollInProgress && !suppressKeyboardHide && keyboardVisible) {
            keyboardController?.hide()
        }
    }

    // 键盘弹出时滚动到底部，并在滚动期间抑制键盘隐藏
    LaunchedEffect(keyboardVisible) {
        // suppressKeyboardHide stays true for the whole animated scroll plus 350 ms, so the
        // scroll-triggered hide below ignores this programmatic scroll.
        if (keyboardVisible && messages.isNotEmpty()) {
            suppressKeyboardHide = true  // 抑制键盘隐藏
            listState.animateScrollToItem(messages.size - 1)
            kotlinx.coroutines.delay(350)
            suppressKeyboardHide = false  // 恢复键盘隐藏响应
        }
    }

    // 键盘显示/隐藏监听
    val view = LocalView.current
    DisposableEffect(view) {
        val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // This runs on every global layout pass. Missing root insets count as the keyboard
                // being hidden.
                keyboardVisible = ViewCompat.getRootWindowInsets(view)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(observer)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
        }
    }

    // 阅后即焚：预览时禁止截屏并倒计时10秒，结束后关闭预览
    LaunchedEffect(burnPreviewMessage) {
        // If the context is not an Activity, FLAG_SECURE is neither set nor cleared, and the
        // countdown still runs.
        val activity = context as? Activity
        if (burnPreviewMessage != null) {
            activity?.window?.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
            )
            // This counts 10 down to 1, one second each, so the preview lasts about ten seconds
            // and the badge never shows 0.
            for (i in 10 downTo 1) {
                burnCountdown = i
                kotlinx.coroutines.delay(1000)
            }
            // 倒计时结束，关闭预览并处理已焚消息
            val msg = burnPreviewMessage
            burnPreviewMessage = null
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            if (msg != null) {
                coroutineScope.launch {
                    repository.insertBurnMessage(group.id, msg)
                    loadMessages(false)
                }
            }
        } else {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // 阅后已焚提示弹窗：禁止截屏
    LaunchedEffect(burnedPreviewMessage) {
        val activity = context as? Activity
        if (burnedPreviewMessage != null) {
            activity?.window?.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Cached rows are shown first and isLoading is cleared before any network call, so the list
    // appears without waiting on the server.
    LaunchedEffect(group.id) {
        // 进入聊天，标记已读并同步
        MessagePollingService.markChatAsReadAndSync(group.id, true)

        // Step 1: 快速加载本地缓存，用于群聊UI立即显示
        val cachedMessages = repository.getMessagesByChatId(group.id)
        MessagePollingService.initChatMessageFlow(group.id, cachedMessages)
        isLoading = false

        // Step 2: 监听消息流，更新列表并处理滚动
        launch {
            MessagePollingService.getChatMessageFlow(group.id).collect { newMessages ->
                val wasAtBottom = isAtBottom
                messages = newMessages
                // Returning here means an empty list never reaches scrollToItem(size - 1), which
                // would be index -1.
                if (newMessages.isEmpty()) return@collect
                // The first non-empty emission jumps straight to the newest row without animation.
                // Later emissions only follow along when the user was already at the bottom.
                if (isInitialLoad) {
                    suppressKeyboardHide = true
                    listState.scrollToItem(newMessages.size - 1)
                    isInitialLoad = false
                    suppressKeyboardHide = false
                } else if (wasAtBottom) {
                    // The animation runs in its own coroutine, so the collector is not held up and
                    // can take the next emission while it plays.
                    coroutineScope.launch {
                        listState.animateScrollToItem(newMessages.size - 1)
                    }
                }
            }
        }

        // Step 2.5: 预加载好友列表，构建备注映射，确保群聊中显示正确的好友备注
        val allFriends = repository.getAllLocalFriends()
        // Only non-empty remarks are kept. If two friends share an id, associate keeps the last
        // one.
        friendRemarks = allFriends
            .filter { it.remark.isNotEmpty() }
            .associate { it.id to it.remark }

        // Step 3: 请求服务器获取新消息，去重后存入本地数据库
        when (val result = UserRepository.listGroupMessages(group.id)) {
            is Result.Success -> {
                // Server messages are merged into the local store before the flow is reseeded in
                // step 4.
                repository.deduplicateAndInsert(group.id, result.data)
            }
            is Result.Error -> {
                // 网络错误不影响已有本地缓存
                return@LaunchedEffect
            }
        }

        // Step 4: 从本地数据库重新加载消息
        val finalMessages = repository.getMessagesByChatId(group.id)
        // The flow is seeded a second time with the merged rows. On a network error step 4 is
        // skipped and the list keeps the cached rows.
        MessagePollingService.initChatMessageFlow(group.id, finalMessages)
    }

    // 监听历史消息清空事件，收到后清空当前列表
    LaunchedEffect(Unit) {
        // Clear events for other chats are ignored.
        repository.clearEvent.collect { chatId ->
            if (chatId == group.id) {
                messages = emptyList()
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFEDEDED)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // imePadding lifts the list and input bar above the keyboard, and that layout change
            // is what the listener above detects.
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                // 顶部栏
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    shadowElevation = 4.dp
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (isMultiSelectMode) {
                            IconButton(onClick = {
                                isMultiSelectMode = false
                                selectedMessages = emptySet()
                            }) {
                                Icon(Icons.Default.Close, contentDescription = "取消")
                            }
                            Text(
                                text = "已选 ${selectedMessages.size} 条",
                                modifier = Modifier.weight(1f),
                                fontSize = 17.sp
                            )
                            // Filtering through messages keeps list order and drops selected ids
                            // whose messages are no longer in the list.
                            IconButton(onClick = {
                                val ids = messages.filter { it.id in selectedMessages }.map { it.id }
                                onForwardMulti(ids)
                                isMultiSelectMode = false
                                selectedMessages = emptySet()
                            }) {
                                Icon(Icons.Default.Share, contentDescription = "转发")
                            }
                            IconButton(onClick = {
                                val ids = selectedMessages
                                coroutineScope.launch {
                                    repository.deleteMessages(group.id, ids.toList())
                                    // The list is filtered in place instead of reloaded, so the
                                    // deleted rows vanish at once.
                                    messages = messages.filterNot { it.id in ids }
                                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                                }
                                isMultiSelectMode = false
                                selectedMessages = emptySet()
                            }) {
                                Icon(Icons.Default.Delete, contentDescription = "删除")
                            }
                        } else {
                            IconButton(onClick = onBack) {
                                Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                            }
                            Text(
                                text = group.name,
                                modifier = Modifier.weight(1f),
                                fontSize = 17.sp
                            )
                            IconButton(onClick = onGroupDetail) {
                                Icon(Icons.Default.MoreVert, contentDescription = "群聊详情")
                            }
                        }
                    }
                }

                // 消息列表，点击空白处收起键盘
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .padding(16.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { keyboardController?.hide() },
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    itemsIndexed(messages) { _, message ->
                        GroupMessageItem(
                            message = message,
                            friendRemarks = friendRemarks,
                            isMultiSelectMode = isMultiSelectMode,
                            isSelected = message.id in selectedMessages,
                            onToggleSelect = {
                                selectedMessages = if (message.id in selectedMessages) {
                                    selectedMessages - message.id
                                } else {
                                    selectedMessages + message.id
                                }
                            },
                            onEnterMultiSelect = {
                                isMultiSelectMode = true
                                selectedMessages = setOf(message.id)
                            },
                            onPreview = { previewMessage = message },
                            onBurnPreview = {
                                burnCountdown = 10
                                burnPreviewMessage = message
                            },
                            onBurnedPreview = { burnedPreviewMessage = message },
                            onQuote = { quote -> quoteMessage = quote },
                            onMention = { name -> inputText = inputText + "@$name " },
                            onForward = onForward,
                            onFriendDetail = onFriendDetail,
                            onGroupCardClick = onGroupCardClick,
                            onPostDetail = onPostDetail,
                            onDelete = {
                                coroutineScope.launch {
                                    // A single delete reloads from the store instead of filtering
                                    // locally.
                                    repository.deleteMessages(group.id, listOf(message.id))
                                    loadMessages(false)
                                }
                            }
                        )
                    }
                    // The loading row sits after the messages and is counted in totalItemsCount by
                    // the bottom check.
                    if (isLoading) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                            }
                        }
                    }
                }

                ChatInputBar(
                    group.id,
                    quoteMessage,
                    { quoteMessage = it },
                    { loadMessages(true) },
                    { chatId: String, content: String, quote: QuoteMessage? ->
                        val result = UserRepository.sendGroupMessage(chatId, content, "text", quote)
                        // Only a successful send is stored and updates the chat preview. On Error
                        // nothing is stored and the preview is left unchanged.
                        if (result is Result.Success) {
                            repository.deduplicateAndInsert(chatId, listOf(result.data))
                            coroutineScope.launch {
                                MessagePollingService.updateChatPreview(
                                    chatId,
                                    formatGroupPreview(result.data, friendRemarks[result.data.sender_id])
                                )
                            }
                        }
                    },
                    { chatId: String, imageUri: Uri ->
                        val result = UserRepository.sendGroupMessage(chatId, imageUri.toString(), "image", null)
                        if (result is Result.Success) {
                            repository.deduplicateAndInsert(chatId, listOf(result.data))
                            coroutineScope.launch {
                                MessagePollingService.updateChatPreview(
                                    chatId,
                                    formatGroupPreview(result.data, friendRemarks[result.data.sender_id])
                                )
                            }
                        }
                    },
                    { chatId: String, voicePath: String, duration: Int ->
                        val result = UserRepository.sendGroupMessage(chatId, "$voicePath|$duration", "voice", null)
                        if (result is Result.Success) {
                            repository.deduplicateAndInsert(chatId, listOf(result.data))
                            coroutineScope.launch {
                                MessagePollingService.updateChatPreview(
                                    chatId,
                                    formatGroupPreview(result.data, friendRemarks[result.data.sender_id])
                                )
                            }
                        }
                    },
                    { chatId: String, videoUri: Uri, burnAfterRead: Boolean ->
                        val result = UserRepository.sendGroupMessage(
                            chatId, videoUri.toString(), if (burnAfterRead) "burn_video" else "video", null
                        )
                        if (result is Result.Success) {
                            repository.deduplicateAndInsert(chatId, listOf(result.data))
                            coroutineScope.launch {
                                MessagePollingService.updateChatPreview(
                                    chatId,
                                    formatGroupPreview(result.data, friendRemarks[result.data.sender_id])
                                )
                            }
                        }
                    },
                    { chatId: String, emojiUrl: String ->
                        val result = UserRepository.sendGroupMessage(chatId, emojiUrl, "emoji", null)
                        if (result is Result.Success) {
                            repository.deduplicateAndInsert(chatId, listOf(result.data))
                            coroutineScope.launch {
                                MessagePollingService.updateChatPreview(
                                    chatId,
                                    formatGroupPreview(result.data, friendRemarks[result.data.sender_id])
                                )
                            }
                        }
                    },
                    listState,
                    inputText,
                    inputText,
                    { inputText = it },
                    isGroupChat = true
                )
            }
        }

        // 图片/视频预览
        if (previewMessage != null) {
            BackHandler { previewMessage = null }
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Only IMAGE and VIDEO draw anything. Any other type shows just the black
                // backdrop, dismissed with back.
                if (previewMessage!!.type == MessageType.IMAGE) {
                    AsyncImage(
                        model = previewMessage!!.content,
                        contentDescription = "图片预览",
                        modifier = Modifier.fillMaxSize().clickable { previewMessage = null }
                    )
                    IconButton(
                        onClick = { previewMessage = null },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                            .size(40.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                    }
                    // Burn-after-read media never gets a save button.
                    if (!previewMessage!!.isBurnAfterRead) {
                        IconButton(
                            onClick = {
                                coroutineScope.launch {
                                    previewMessage?.let { saveImageToGallery(context, it.content) }
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(20.dp)
                                .size(44.dp)
                                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                        ) {
                            Icon(Icons.Default.Download, contentDescription = "保存", tint = Color.White)
                        }
                    }
                } else if (previewMessage!!.type == MessageType.VIDEO) {
                    // These states live inside this branch, so they reset whenever the video
                    // preview leaves composition.
                    var localVideoPath by remember { mutableStateOf<String?>(null) }
                    var isVideoLoading by remember { mutableStateOf(true) }
                    var isPlaying by remember { mutableStateOf(false) }
                    var currentPosition by remember { mutableStateOf(0L) }
                    var duration by remember { mutableStateOf(0L) }
                    var isDragging by remember { mutableStateOf(false) }
                    val videoController = remember { VideoPlayerController() }
                    val videoRepo = remember { LocalMessageRepository.getInstance(context) }
                    // Any part after the first "|" is dropped. Content with no "|" is used whole.
                    val videoUrl = previewMessage!!.content.substringBefore("|")

                    // 优先使用本地缓存的视频文件
                    LaunchedEffect(previewMessage!!.id) {
                        isVideoLoading = true
                        if (previewMessage != null) {
                            // A null cached path makes the player stream from videoUrl.
                            localVideoPath = videoRepo.getCachedMediaPath(videoUrl)
                        }
                        isVideoLoading = false
                    }

                    if (isVideoLoading) {
                        CircularProgressIndicator(color = Color.White)
                    } else {
                        val videoSource = if (localVideoPath != null) {
                            Uri.fromFile(File(localVideoPath!!)).toString()
                        } else {
                            videoUrl
                        }
                        Box(modifier = Modifier.fillMaxSize()) {
                            VideoPlayer(
                                videoSource,
                                Modifier.fillMaxSize(),
                                true,
                                videoController,
                                { isPlaying = it },
                                { duration = it },
                                { if (!isDragging) currentPosition = it }
                            )
                            IconButton(
                                onClick = { previewMessage = null },
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(12.dp)
                                    .size(40.dp)
                                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                            ) {
                                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                            }
                            if (isPlaying) {
                                IconButton(
                                    onClick = {
                                        videoController.pause()
                                        isPlaying = false
                                    },
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(56.dp)
                                        .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                                ) {
                                    Icon(Icons.Default.Pause, contentDescription = "暂停", tint = Color.White)
                                }
                            } else if (duration > 0L) {
                                IconButton(
                                    onClick = {
                                        videoController.play()
                                        isPlaying = true
                                    },
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(56.dp)
                                        .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                                ) {
                                    Icon(Icons.Default.PlayArrow, contentDescription = "播放", tint = Color.White)
                                }
                            }
                            if (duration > 0L) {
                                Column(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .background(Color.Black.copy(alpha = 0.6f))
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    if (!previewMessage!!.isBurnAfterRead) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End
                                        ) {
                                            IconButton(
                                                onClick = {
                                                    coroutineScope.launch {
                                                        saveVideoToGallery(context, videoUrl)
                                                    }
                                                },
                                                modifier = Modifier
                                                    .size(40.dp)
                                                    .background(Color.White.copy(alpha = 0.15f), CircleShape)
                                            ) {
                                                Icon(Icons.Default.Download, contentDescription = "保存", tint = Color.White)
                                            }
                                        }
                                    }
                                    Slider(
                                        value = if (duration > 0L) currentPosition.toFloat() / duration else 0f,
                                        onValueChange = {
                                            isDragging = true
                                            currentPosition = (it * duration).toLong()
                                        },
                                        modifier = Modifier.fillMaxWidth().height(24.dp),
                                        onValueChangeFinished = {
                                            videoController.seekTo((currentPosition.toFloat() / duration * duration).toLong())
                                            isDragging = false
                                            if (!isPlaying) {
                                                videoController.play()
                                                isPlaying = true
                                            }
                                        },
                                        colors = SliderDefaults.colors(
                                            thumbColor = Color.White,
                                            activeTrackColor = Color(0xFF07C160),
                                            inactiveTrackColor = Color(0xFF666666)
                                        )
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = formatVideoTime(currentPosition),
                                            color = Color.White,
                                            fontSize = 12.sp
                                        )
                                        Text(
                                            text = formatVideoTime(duration),
                                            color = Color.White,
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 阅后即焚预览
        if (burnPreviewMessage != null) {
            // Backing out early records the burn the same way the finished countdown does.
            // Clearing burnPreviewMessage reruns the effect above, whose else branch clears
            // FLAG_SECURE.
            BackHandler {
                val msg = burnPreviewMessage
                burnPreviewMessage = null
                if (msg != null) {
                    coroutineScope.launch {
                        repository.insertBurnMessage(group.id, msg)
                        loadMessages(false)
                    }
                }
            }
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = burnPreviewMessage!!.content,
                    contentDescription = "阅后即焚图片",
                    modifier = Modifier.fillMaxSize()
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 20.dp, bottom = 48.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        Text(
                            text = "${burnCountdown}s",
                            color = Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }

        // 阅后已焚提示
        if (burnedPreviewMessage != null) {
            BackHandler { burnedPreviewMessage = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        // A tap anywhere closes the burned notice.
                        detectTapGestures { burnedPreviewMessage = null }
                    },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_burn_read_off),
                    contentDescription = "阅后已焚",
                    modifier = Modifier.size(120.dp)
                )
            }
        }
    }
}
