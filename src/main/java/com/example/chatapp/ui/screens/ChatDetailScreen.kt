/*
 * Runs the one-to-one chat page. On entry it marks the chat as read, seeds MessagePollingService's
 * flow for this chat from the local database, and starts observeChatMessages, which keeps messages
 * in step with that flow. It then fetches from the server, removes duplicates into the local store
 * and seeds the flow again. Several effects coordinate keyboard visibility, the "at bottom" flag
 * and scrolling through shared states, with suppressKeyboardHide marking scrolls started by code.
 * Image preview, burn-after-reading preview with a countdown, and the "already burned" notice are
 * drawn as overlays above the column.
 */
package com.example.chatapp.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.components.ChatInputBar
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

/**
 * 私聊页 chat_detail/{friendId}：顶部栏、消息列表、输入栏，以及图片预览和阅后即焚的覆盖层。
 * 消息来自本地库并经 MessagePollingService 的消息流更新；进入时标记已读，离开时清除当前会话。
 */
@Composable
fun ChatDetailScreen(
    chat: Chat,
    onBack: () -> Unit,
    onOpenFriendDetail: (User, String) -> Unit,
    onOpenGroupInfo: (String) -> Unit,
    onOpenPostDetail: (String) -> Unit,
    onForwardMessage: (String) -> Unit,
    onForwardBatch: (List<String>) -> Unit,
    onOpenVip: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // A single repository instance is kept across recompositions.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }

    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // isInitialLoad limits the loading indicator to the first load. It is also handed to
    // observeChatMessages.
    val isInitialLoad = remember { mutableStateOf(true) }
    val isAtBottom = remember { mutableStateOf(true) }
    // While this is true, list scrolling is treated as started by code and does not hide the
    // keyboard.
    val suppressKeyboardHide = remember { mutableStateOf(false) }
    val keyboardVisible = remember { mutableStateOf(false) }
    val isMultiSelectMode = remember { mutableStateOf(false) }
    val selectedMessages = remember { mutableStateOf(setOf<String>()) }
    val quoteMessage = remember { mutableStateOf<QuoteMessage?>(null) }
    val inputText = remember { mutableStateOf("") }
    val previewMessage = remember { mutableStateOf<Message?>(null) }
    val burnPreviewMessage = remember { mutableStateOf<Message?>(null) }
    // The countdown is in seconds. startBurnView resets it to 10 before each preview.
    val burnCountdown = remember { mutableStateOf(10) }
    // Non-null shows the full-screen "already burned" notice. A tap or back clears it.
    val burnedPreviewMessage = remember { mutableStateOf<Message?>(null) }
    // The status starts from the chat's user and is then updated by the online-status listener.
    val friendStatus = remember { mutableStateOf(chat.user.status) }

    // 正在查看的会话：轮询服务据此不再累计未读；离开时清除
    DisposableEffect(chat.id) {
        MessagePollingService.setCurrentViewingChatId(chat.id)
        // Keyed on chat.id, so switching chats registers the new id and disposes the old
        // registration.
        ViewingChatDisposable(chat)
    }

    // 对方在线状态
    DisposableEffect(chat.user.id) {
        // Only status updates for this chat's user are applied, and all others are ignored.
        MessagePollingService.setOnlineStatusListener { userId, status ->
            if (userId == chat.user.id) friendStatus.value = status
        }
        OnlineStatusDisposable()
    }

    // 键盘显示/隐藏监听
    val view = LocalView.current
    DisposableEffect(view) {
        // The observer writes keyboardVisible on each global layout pass. It is removed on dispose
        // so it does not outlive the view.
        val listener = ChatDetailScreen13Observer(view, keyboardVisible)
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }

    // 最后两项可见即视为在底部
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // For example, with 20 items and last visible index 18, 18 >= 18 counts as at bottom. An
        // empty list also counts as at bottom.
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalCount = listState.layoutInfo.totalItemsCount
        isAtBottom.value = if (totalCount == 0) true else lastVisibleIndex >= totalCount - 2
    }

    // 用户滑动列表时收起键盘，程序触发的滚动除外
    LaunchedEffect(listState.isScrollInProgress) {
        // The keyboard is hidden only when a scroll is running, the scroll was not started by
        // code, and the keyboard is up.
        if (listState.isScrollInProgress && !suppressKeyboardHide.value && keyboardVisible.value) {
            keyboardController?.hide()
        }
    }

    // 键盘弹出时滚动到底部
    LaunchedEffect(keyboardVisible.value) {
        if (keyboardVisible.value && messages.value.isNotEmpty()) {
            // The flag stays set for 350 ms, which covers the animated scroll so the scroll effect
            // above does not hide the keyboard it just made room for.
            suppressKeyboardHide.value = true
            // The index size - 1 is the last row, because the list has exactly one item per
            // message.
            listState.animateScrollToItem(messages.value.size - 1)
            delay(350)
            suppressKeyboardHide.value = false
        }
    }

    // 进入会话：标记已读，先显示本地缓存并订阅消息流，再从服务器取消息去重入库后重新加载
    LaunchedEffect(chat.id) {
        MessagePollingService.markChatAsReadAndSync(chat.id, false)
        // The cached messages are shown first. observeChatMessages is launched as a child so it
        // keeps collecting while the network call below runs.
        loadMessages(coroutineScope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
        launch { observeChatMessages(chat, listState, isInitialLoad, isAtBottom, messages) }
        // After a successful fetch, the merged local data is fed into the flow a second time.
        when (val result = UserRepository.listMessages(chat.id)) {
            is Result.Success -> {
                localRepo.deduplicateAndInsert(chat.id, result.data)
                loadMessages(coroutineScope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
            }
            // 网络错误不影响已有本地缓存
            is Result.Error -> Unit
        }
    }

    // 清空聊天记录事件
    LaunchedEffect(Unit) {
        // Clear events from the repository are passed to ChatDetailScreen17Collector together with
        // this chat and the message state.
        localRepo.clearEvent.collect(ChatDetailScreen17Collector(chat, messages))
    }

    // 阅后即焚：预览时禁止截屏并倒计时，结束后关闭预览并标记为已焚
    LaunchedEffect(burnPreviewMessage.value) {
        // When the context is not an Activity, the secure flag calls are skipped.
        val activity = context as? Activity
        val msg = burnPreviewMessage.value
        if (msg != null) {
            activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            // The countdown runs from the current value down to 1, one second per step, so 10
            // gives about 10 seconds.
            for (i in burnCountdown.value downTo 1) {
                burnCountdown.value = i
                delay(1000)
            }
            // Burning runs in the screen scope, because the next line restarts this effect and
            // would cancel work launched inside it.
            coroutineScope.launch {
                markBurnedAndReload(localRepo, msg, coroutineScope, chat, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
            }
            // Setting null restarts the effect in the else branch, which lifts FLAG_SECURE. A back
            // press that sets null early cancels the countdown in the same way.
            burnPreviewMessage.value = null
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFEDEDED)) {
        Box(modifier = Modifier.fillMaxSize()) {
            // imePadding keeps the input bar above the soft keyboard.
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                    ChatDetailHeaderContent(
                        chat = chat,
                        onFriendDetail = onOpenFriendDetail,
                        friendStatus = friendStatus.value,
                        isMultiSelectMode = isMultiSelectMode.value,
                        selectedMessages = selectedMessages.value,
                        messages = messages.value,
                        onSelectedMessagesChange = { selectedMessages.value = it },
                        onMultiSelectModeChange = { isMultiSelectMode.value = it },
                        onForwardMulti = onForwardBatch,
                        coroutineScope = coroutineScope,
                        localMessageRepo = localRepo,
                        context = context,
                        onBack = onBack
                    )
                }

                val items = messages.value
                // One item renderer is built per composition with all the shared state it needs to
                // act on a message.
                val itemContent = ChatDetailItemContent(
                    items, messages, chat, onForwardMessage, keyboardController, onOpenFriendDetail,
                    onOpenGroupInfo, onOpenPostDetail, coroutineScope, selectedMessages, isMultiSelectMode,
                    previewMessage, burnPreviewMessage, burnCountdown, burnedPreviewMessage, localRepo, context,
                    quoteMessage, inputText, listState, isInitialLoad, isLoading, suppressKeyboardHide
                )
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
                    state = listState
                ) {
                    // No key is given, so rows are identified by position.
                    items(items.size, contentType = ChatDetailItemsKey(items)) { index -> itemContent(index) }
                }

                // onRefreshMessages reloads from the local store and scrolls to the bottom.
                ChatInputBar(
                    chatId = chat.id,
                    quoteMessage = quoteMessage.value,
                    onQuoteMessageChange = { quoteMessage.value = it },
                    onRefreshMessages = {
                        loadMessages(coroutineScope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide, true)
                    },
                    sendTextMessage = { chatId, text, quoteId ->
                        // ChatInputBar passes an empty id when nothing is quoted.
                        val result = sendChatMessage(chatId, text, quoteId.ifEmpty { null })
                        if (result is Result.Success) {
                            // On success the sent message is stored locally and appended to the
                            // flow, so it appears without waiting for polling, and the chat
                            // preview shows the raw text.
                            val local = result.data.toLocalMessage(chatId)
                            localRepo.insertMessage(local)
                            MessagePollingService.appendMessageToFlow(chatId, local)
                            MessagePollingService.updateChatPreview(chatId, text)
                        }
                        result
                    },
                    sendImageMessage = { chatId, url -> sendImageMessage(chatId, url) },
                    sendVideoMessage = { chatId, content, _ -> sendVideoMessage(chatId, content) },
                    sendVoiceMessage = { chatId, voicePath, duration -> SendVoiceMessage(chatId, "$voicePath|$duration")() },
                    sendBurnMessage = { chatId, url -> SendImageMessage(chatId, url)() },
                    listState = listState,
                    externalText = inputText.value,
                    onTextChanged = { inputText.value = it },
                    onMemberAction = onOpenVip
                )
            }

            // 图片预览，点击关闭
            previewMessage.value?.let { msg ->
                BackHandler { previewMessage.value = null }
                // The overlay is drawn after the column in the same Box, so it covers the chat.
                // Its BackHandler exists only while it is shown.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black).clickable { previewMessage.value = null },
                    contentAlignment = Alignment.Center
                ) {
                    AsyncImage(model = msg.content, contentDescription = "图片预览", modifier = Modifier.fillMaxSize())
                }
            }

            // 阅后即焚预览：倒计时结束或返回时焚毁
            burnPreviewMessage.value?.let { msg ->
                BackHandler {
                    // Backing out burns the message right away, and clearing burnPreviewMessage
                    // cancels the running countdown effect.
                    coroutineScope.launch {
                        markBurnedAndReload(localRepo, msg, coroutineScope, chat, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide)
                    }
                    burnPreviewMessage.value = null
                }
                Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                    AsyncImage(model = msg.content, contentDescription = "阅后即焚图片", modifier = Modifier.fillMaxSize())
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 48.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        // BurnCountdownText reads burnCountdown, so the label updates each second.
                        BurnCountdownText(burnCountdown)
                    }
                }
            }

            // 已焚提示，点击任意处关闭
            if (burnedPreviewMessage.value != null) {
                BackHandler { burnedPreviewMessage.value = null }
                // detectBurnTap gets the state so that a tap anywhere can clear it.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black)
                        .pointerInput(Unit) { detectBurnTap(burnedPreviewMessage) },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painter = painterResource(R.drawable.ic_burn_read_off), contentDescription = "阅后已焚", modifier = Modifier.size(120.dp))
                }
            }
        }
    }
}

/**
 * 私聊的加载：把本地库中的消息灌入该会话的消息流（列表由 observeChatMessages 更新），
 * 仅首次加载显示进度，需要时滚动到底部。
 */
fun loadMessages(
    scope: CoroutineScope,
    chat: Chat,
    localRepo: LocalMessageRepository,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    scrollToBottom: Boolean = false
) {
    // The work runs in the given scope and is not awaited, so callers continue at once.
    scope.launch {
        if (isInitialLoad.value) isLoading.value = true
        try {
            // The flow is seeded with local messages. messages changes only through
            // observeChatMessages, and a failure is printed and otherwise ignored.
            MessagePollingService.initChatMessageFlow(chat.id, localRepo.getMessagesByChatId(chat.id))
        } catch (e: Exception) { e.printStackTrace() }
        // Loading is cleared even when seeding failed.
        isLoading.value = false
        // The scroll happens only when requested and there is something to scroll to, with the
        // keyboard-hide effect suppressed while it runs.
        if (scrollToBottom && messages.value.isNotEmpty()) {
            suppressKeyboardHide.value = true
            delay(50)
            listState.animateScrollToItem(messages.value.size - 1)
            delay(350)
            suppressKeyboardHide.value = false
        }
    }
}

/**
 * 开始查看阅后即焚消息：后台告知服务器已查看，预览从 10 秒开始倒计时（倒计时由 ChatDetailScreen 运行）。
 */
fun startBurnView(
    scope: CoroutineScope,
    burnPreviewMessage: MutableState<Message?>,
    burnCountdown: MutableState<Int>,
    msg: Message
) {
    // The viewed report is launched without waiting for it, so the preview opens at once.
    scope.launch { UserRepository.markBurnMessageViewed(msg.id) }
    // The countdown is reset before the message is set, so the effect that reacts to the message
    // counts down from 10.
    burnCountdown.value = 10
    burnPreviewMessage.value = msg
}

/** 时间分隔条：按今天/昨天/今年/更早显示；解析不了的时间原样显示 */
@Composable
fun TimeSeparator(timestamp: String) {
    // Cached per timestamp. The Date() used as "now" is taken when the value is first computed, so
    // the label is not recomputed as time passes.
    val displayTime = remember(timestamp) {
        TimeFormat.parseTime(timestamp)?.let { TimeFormat.formatSeparator(it, Date()) } ?: timestamp
    }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text = displayTime, color = Color(0xFF999999), fontSize = 12.sp)
    }
}

/** 第一条消息、跨天或与上一条相隔至少 5 分钟时显示时间 */
fun shouldShowTime(current: Message, previous: Message?): Boolean {
    if (previous == null) return true
    // A current time that cannot be parsed hides the separator. A previous time that cannot be
    // parsed shows it.
    val curDate = TimeFormat.parseTime(current.sendTime) ?: return false
    val prevDate = TimeFormat.parseTime(previous.sendTime) ?: return true
    // For example, 10:00 followed by 10:05 differs by 300000 ms, so the separator shows. 10:04:59
    // would not show one unless the day changed.
    return !TimeFormat.isSameDay(curDate, prevDate) || curDate.time - prevDate.time >= 5 * 60 * 1000L
}
