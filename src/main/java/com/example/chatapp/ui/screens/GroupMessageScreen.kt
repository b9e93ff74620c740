/*
 * Renders one group chat: a message list, an input bar, and full-screen overlays for image, video
 * and burn-after-read previews. GroupMessageScreen keeps its state in remembered MutableState
 * holders. It passes those holders, not their values, to helpers such as loadMessages and the item
 * and send builders, so everything writes to the same state. The list is filled from
 * MessagePollingService's per-chat flow: local rows seed it, a server fetch is stored and reseeds
 * it, and sends append to it. optimisticGroupSend shows an UPLOADING row at once, then swaps it
 * for the server copy or marks it FAILED. GroupMessageItem draws each message by type and opens
 * GroupMessageActionMenu on long press.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.UploadStatus
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.data.local.toDomain
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.components.CardMessageBubble
import com.example.chatapp.ui.components.ChatInputBar
import com.example.chatapp.ui.components.CircularCheckBox
import com.example.chatapp.ui.components.NetworkAvatar
import com.example.chatapp.ui.components.VideoPlayer
import com.example.chatapp.ui.components.VideoPlayerController
import com.example.chatapp.ui.components.VoiceWaveAnimation
import com.example.chatapp.ui.util.TimeFormat
import com.example.chatapp.util.VoicePlayManager
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 本页的 ComposableSingletons lambda，放进一个对象里，免得与别的页面的 lambda1..4 同名
internal object ComposableSingletonsGroupMessageScreen {
/**
 * The receiver is LazyItemScope, so this loading text can only be invoked from inside a lazy list
 * item; it has 8 dp of padding.
 */
internal val lambda1: @Composable LazyItemScope.() -> Unit = {
    Text(text = "加载中...", modifier = Modifier.padding(8.dp))

}
/**
 * Gallery icon at 20 dp with the default Icon tint; lambda10 draws the same drawable at 18 dp,
 * tinted with the theme's onSurfaceVariant colour.
 */
internal val lambda2: @Composable () -> Unit = {
    Icon(painterResource(android.R.drawable.ic_menu_gallery), contentDescription = "图片", modifier = Modifier.size(20.dp))

}
/**
 * File icon at 20 dp; lambda11 is the 18 dp variant tinted with onSurfaceVariant.
 */
internal val lambda3: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_file), contentDescription = "文件", modifier = Modifier.size(20.dp))

}
/**
 * Send icon at 24 dp, tinted with AppColors.PrimaryBlue rather than a theme colour.
 */
internal val lambda4: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_send), contentDescription = "发送", modifier = Modifier.size(24.dp), tint = AppColors.PrimaryBlue)

}
internal val lambda5: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_tile), contentDescription = "返回", tint = Color.Black)

}
internal val lambda6: @Composable () -> Unit = {
    Icon(painter = painterResource(android.R.drawable.ic_media_play), contentDescription = "播放", modifier = Modifier.size(32.dp), tint = Color.White)

}
/**
 * Uses Image with ColorFilter.tint instead of Icon, so the white recolouring of the download
 * drawable comes from the colour filter.
 */
internal val lambda7: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.ic_download), contentDescription = "下载", modifier = Modifier.size(22.dp), colorFilter = ColorFilter.tint(Color.White))

}
internal val lambda8: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_vibrator), contentDescription = "震动", modifier = Modifier.size(20.dp), tint = Color.Black)

}
/**
 * Holds only a 12 dp vertical Spacer and draws nothing visible.
 */
internal val lambda9: @Composable () -> Unit = {
    Spacer(Modifier.height(12.dp))

}
internal val lambda10: @Composable () -> Unit = {
    Icon(painterResource(android.R.drawable.ic_menu_gallery), contentDescription = "图片", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)

}
internal val lambda11: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_file), contentDescription = "文件", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)

}
}

/** 格式化群聊消息预览文本 */
private fun formatGroupPreview(msg: GroupMessageDTO, senderRemark: String? = null): String {
    // Picks the name prefix. The user's own messages always read "我". For others, a non-empty
    // senderRemark wins, then sender_name; an empty sender_name leaves the prefix empty.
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
    // Media and card types collapse to a bracketed label. Any other type string, including plain
    // text and unlisted types, falls through to the raw content.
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
    // Joins the two with a full-width colon: remark "老王" with type "image" gives "老王：[图片]". An
    // empty prefix returns the content alone, with no colon.
    return if (displayName.isNotEmpty()) "$displayName：$content" else content
}

/**
 * Hosts the whole group chat page for one GroupChat. Navigation and detail actions come in as
 * callbacks. Everything else is screen-local state created here and passed on as MutableState
 * holders: list, selection, quote, previews, input text, remarks and keyboard tracking.
 */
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
    // The repository is remembered, so getInstance runs once each time this screen enters
    // composition, not on every recomposition.
    val repository = remember { LocalMessageRepository.getInstance(context) }

    // Each piece of state exists both as a MutableState holder and as a by-delegate. The delegate
    // is used in this body. The holder is what loadMessages, MessageItemContent, the top bar and
    // the send builders receive, so their writes land in the same state.
    val messagesState = remember { mutableStateOf<List<Message>>(emptyList()) }

    var messages by messagesState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val isMultiSelectModeState = remember { mutableStateOf(false) }
    var isMultiSelectMode by isMultiSelectModeState
    val selectedMessagesState = remember { mutableStateOf(setOf<String>()) }
    var selectedMessages by selectedMessagesState
    val quoteMessageState = remember { mutableStateOf<QuoteMessage?>(null) }
    var quoteMessage by quoteMessageState

    // 图片/视频预览
    val previewMessageState = remember { mutableStateOf<Message?>(null) }
    var previewMessage by previewMessageState
    // 阅后即焚预览
    val burnPreviewMessageState = remember { mutableStateOf<Message?>(null) }
    var burnPreviewMessage by burnPreviewMessageState
    // Seconds left in the burn-after-read preview. The effect keyed on burnPreviewMessage counts
    // it down from 10, and startGroupBurnView resets it to 10.
    val burnCountdownState = remember { mutableStateOf(10) }
    var burnCountdown by burnCountdownState
    // 阅后已焚状态
    val burnedPreviewMessageState = remember { mutableStateOf<Message?>(null) }
    var burnedPreviewMessage by burnedPreviewMessageState
    // 输入框状态
    val inputTextState = remember { mutableStateOf("") }
    var inputText by inputTextState
    // 好友备注缓存
    val friendRemarksState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Maps friend id to remark, filled from the local friend list after the cached messages are
    // shown. The send builders receive this holder, and optimisticGroupSend reads it to name the
    // sender in the chat preview.
    var friendRemarks by friendRemarksState
    // 当前用户名称和头像：优先取自己发出的消息，否则请求个人资料
    LaunchedEffect(Unit) {
        // Reads messages as it is when this effect starts. If a self-sent message is present, its
        // avatar and name go into SessionManager, each only when non-empty.
        val currentMessages = messages
        val selfMsg = currentMessages.firstOrNull { it.isSelf }
        if (selfMsg != null) {
            if (selfMsg.senderAvatar.isNotEmpty()) SessionManager.avatar = selfMsg.senderAvatar
            if (selfMsg.senderName.isNotEmpty()) SessionManager.name = selfMsg.senderName
        } else {
            // No self-sent message in the list, so the profile request is used instead; on Error,
            // SessionManager keeps whatever name and avatar it already had.
            when (val result = UserRepository.getProfile()) {
                is Result.Success -> {
                    SessionManager.name = result.data.name
                    SessionManager.avatar = result.data.avatar
                }
                is Result.Error -> { }
            }
        }
    }

    // Written only by the global layout listener below; it is plain delegated state because no
    // helper needs the holder.
    var keyboardVisible by remember { mutableStateOf(false) }
    // 是否在底部（最新的地方）
    val isAtBottomState = remember { mutableStateOf(true) }
    // Starts true, so the first emission counts as arriving at the bottom; the scroll effect below
    // keeps it updated.
    var isAtBottom by isAtBottomState
    val isInitialLoadState = remember { mutableStateOf(true) }
    // Stays true until the first non-empty emission is collected. That emission jumps to the last
    // item without animation and clears this flag. loadMessages shows the spinner only while the
    // flag is still true.
    var isInitialLoad by isInitialLoadState
    // 键盘弹出后滚动到底部时抑制键盘隐藏，防止滚动动画触发 isScrollInProgress 导致键盘被收起
    val suppressKeyboardHideState = remember { mutableStateOf(false) }
    // Raised around programmatic scrolls so the isScrollInProgress effect does not treat them as a
    // user drag and hide the keyboard.
    var suppressKeyboardHide by suppressKeyboardHideState

    // 从本地库重新灌入消息流（列表随之更新），需要时滚动到底部
    fun loadMessages(scrollToBottom: Boolean) = loadMessages(
        coroutineScope, repository, group, listState, isInitialLoadState, isLoadingState, messagesState,
        suppressKeyboardHideState, scrollToBottom
    )

    // 进入聊天页面时设置当前聊天ID
    DisposableEffect(group.id) {
        // Keyed on group.id, so switching to another group disposes the previous effect, running
        // its cleanup, before the new id is registered.
        MessagePollingService.setCurrentViewingChatId(group.id)
        // 离开时清空当前聊天ID，并清除该群的已读标记
        GroupChatViewDisposable(group)
    }

    // 监听滚动状态，判断用户是否已到达底部
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // Keyed on the first visible index and offset, so it reruns on every scroll step; with no
        // visible items the last index defaults to 0.
        val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalCount = listState.layoutInfo.totalItemsCount
        // At bottom means the last visible item is one of the last two. With 20 items, last
        // visible 18 gives 18 >= 18, true; 17 gives false. An empty list always counts as at
        // bottom. The loading spinner row, when present, is included in totalItemsCount.
        isAtBottom = if (totalCount == 0) true else lastVisibleIndex >= totalCount - 2
    }

    // 键盘弹出后，用户滑动列表时收起键盘
    LaunchedEffect(listState.isScrollInProgress) {
        // Hides the keyboard only when a scroll starts while the keyboard is shown and no
        // programmatic scroll has raised suppressKeyboardHide.
        if (listState.isScrollInProgress && !suppressKeyboardHide && keyboardVisible) {
            keyboardController?.hide()
        }
    }

    // 键盘弹出时滚动到底部，并在滚动期间抑制键盘隐藏
    LaunchedEffect(keyboardVisible) {
        // Suppression is raised before the animated scroll and held 350 ms after it, so the effect
        // above does not treat this scroll as a user drag. The scroll targets the last index, for
        // example index 39 of 40 messages. It is skipped entirely on an empty list.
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
        // Recomputes keyboard visibility on every global layout pass from the root window insets.
        // Null insets count as hidden because the result is compared with true.
        val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                keyboardVisible = ViewCompat.getRootWindowInsets(view)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(observer)
        // Removing the listener on dispose stops it writing keyboardVisible after the screen
        // leaves composition or the view changes.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(observer)
        }
    }

    // 阅后即焚：预览时禁止截屏并倒计时10秒，结束后关闭预览
    LaunchedEffect(burnPreviewMessage) {
        // When the context is not an Activity, the ?. chain skips both setting and clearing
        // FLAG_SECURE.
        val activity = context as? Activity
        if (burnPreviewMessage != null) {
            activity?.window?.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
            )
            // Shows 10 down to 1, one second each, so the preview lasts about ten seconds. If
            // burnPreviewMessage changes meanwhile, the effect is cancelled and the loop stops.
            for (i in 10 downTo 1) {
                burnCountdown = i
                kotlinx.coroutines.delay(1000)
            }
            // 倒计时结束，关闭预览并处理已焚消息
            val msg = burnPreviewMessage
            burnPreviewMessage = null
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            if (msg != null) {
                // Launched on the screen's coroutineScope, not this effect's scope, so storing the
                // burned message and reloading survive the cancellation caused by the key change.
                coroutineScope.launch {
                    repository.insertBurnMessage(group.id, msg)
                    loadMessages(false)
                }
            }
        } else {
            // Also reached right after a countdown ends, because clearing burnPreviewMessage
            // reruns the effect with null.
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // 离开页面时清除禁止截屏标记
    DisposableEffect(Unit) {
        // Clears FLAG_SECURE when the screen leaves composition, whichever overlay was open.
        onDispose {
            (context as? Activity)?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // 阅后已焚提示弹窗：禁止截屏
    LaunchedEffect(burnedPreviewMessage) {
        // The burned notice is kept out of screenshots the same way, and closing it (null) clears
        // the flag.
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

    // Keyed on group.id, so these steps restart for each group, and their order matters. The
    // cached rows seed the flow and the spinner drops before any network call. The collector
    // starts as a child so it runs alongside the later steps. The server result is stored before
    // the flow is reseeded from the database.
    LaunchedEffect(group.id) {
        // 进入聊天，标记已读并同步
        MessagePollingService.markChatAsReadAndSync(group.id, true)

        // Step 1: 快速加载本地缓存，用于群聊UI立即显示
        val cachedMessages = repository.getMessagesByChatId(group.id)
        // Seeding the flow with local rows lets the list fill before the network request finishes.
        MessagePollingService.initChatMessageFlow(group.id, cachedMessages)
        isLoading = false

        // Step 2: 监听消息流，更新列表并处理滚动
        launch {
            // This child keeps collecting even after the Error branch below returns early, because
            // the effect's coroutine waits for its children.
            MessagePollingService.getChatMessageFlow(group.id).collect { newMessages ->
                val wasAtBottom = isAtBottom
                // wasAtBottom was read just before this assignment, so the scroll decision
                // reflects where the user was before the new messages entered the list.
                messages = newMessages.map { it.toDomain() }
                // An empty emission still clears the list, but returns before any scroll, so no
                // index of -1 is ever requested.
                if (newMessages.isEmpty()) return@collect
                // The first non-empty emission jumps straight to the last item, e.g. 30 messages
                // go to index 29, under suppression so the jump cannot hide the keyboard. Later
                // emissions animate only when the user was already at the bottom.
                if (isInitialLoad) {
                    suppressKeyboardHide = true
                    listState.scrollToItem(newMessages.size - 1)
                    isInitialLoad = false
                    suppressKeyboardHide = false
                } else if (wasAtBottom) {
                    // The animation is launched separately, so the collector can take the next
                    // emission without waiting for the scroll to finish.
                    coroutineScope.launch {
                        listState.animateScrollToItem(newMessages.size - 1)
                    }
                }
            }
        }

        // Step 2.5: 预加载好友列表，构建备注映射，确保群聊中显示正确的好友备注
        val allFriends = repository.getAllLocalFriends()
        // Only friends with a non-empty remark are kept; if two entries share an id, associate
        // keeps the last one.
        friendRemarks = allFriends
            .filter { it.remark.isNotEmpty() }
            .associate { it.id to it.remark }

        // Step 3: 请求服务器获取新消息，去重后存入本地数据库
        when (val result = UserRepository.listGroupMessages(group.id)) {
            is Result.Success -> {
                // deduplicateAndInsert merges the fetched server messages into this group's local
                // rows.
                repository.deduplicateAndInsert(group.id, result.data)
            }
            is Result.Error -> {
                // 网络错误不影响已有本地缓存
                return@LaunchedEffect
            }
        }

        // Step 4: 从本地数据库重新加载消息
        val finalMessages = repository.getMessagesByChatId(group.id)
        // Reseeding from the database makes the collector emit the merged list; this step is
        // skipped when the fetch failed.
        MessagePollingService.initChatMessageFlow(group.id, finalMessages)
    }

    // 监听历史消息清空事件，收到后清空当前列表
    LaunchedEffect(Unit) {
        // Collects the repository's clear events for the life of the screen. ChatClearCollector
        // receives the messages holder, so it writes the list directly.
        repository.clearEvent.collect(ChatClearCollector(group, messagesState))
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFEDEDED)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // imePadding lifts the column, including the input bar, above the on-screen keyboard.
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                // 顶部栏
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    shadowElevation = 4.dp
                ) {
                    // 普通顶栏或多选顶栏（全选 / 转发 / 删除）
                    GroupMessageTopBarLambda(
                        isMultiSelectModeState, onForwardMulti, selectedMessagesState, messagesState,
                        coroutineScope, repository, context, group, onBack, onGroupDetail
                    )()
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
                    // 每条消息：时间分隔 + 消息行，长按菜单的各动作由 MessageItemContent 接好
                    itemsIndexed(messages) { index, _ ->
                        MessageItemContent(
                            messages, messagesState, onForward, onFriendDetail, onGroupCardClick, onPostDetail,
                            friendRemarksState, selectedMessagesState, isMultiSelectModeState, coroutineScope,
                            burnPreviewMessageState, burnCountdownState, burnedPreviewMessageState, previewMessageState,
                            repository, context, group, quoteMessageState, inputTextState, listState,
                            isInitialLoadState, isLoadingState, suppressKeyboardHideState
                        )(this, index)
                    }
                    // The spinner is an extra item after the messages, so while shown it adds one
                    // to totalItemsCount in the at-bottom check.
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

                // Arguments are positional in ChatInputBar's order: chat id, current quote and its
                // setter, a reload that scrolls to the bottom, the send builders, the list state,
                // and the input text with its setter.
                ChatInputBar(
                    group.id,
                    quoteMessage,
                    { quoteMessage = it },
                    { loadMessages(true) },
                    // 文字（引用时带被引用消息的 id，未引用时为空串）、图片、视频、语音、阅后即焚图片：先乐观显示再发送
                    { chatId: String, content: String, quoteId: String ->
                        GroupTextSend(repository, coroutineScope, friendRemarksState)(chatId, content, quoteId.ifEmpty { null })
                    },
                    { chatId: String, imageUrl: String -> GroupImageSend(repository, coroutineScope, friendRemarksState)(chatId, imageUrl) },
                    { chatId: String, text: String, imageUrl: String -> GroupVideoSend(repository, coroutineScope, friendRemarksState)(chatId, text, imageUrl) },
                    GroupVoiceSendHandler(repository, coroutineScope, friendRemarksState),
                    GroupImageSendHandler(repository, coroutineScope, friendRemarksState),
                    listState,
                    inputText,
                    inputText,
                    { inputText = it },
                    isGroup = true
                )
            }
        }

        // 图片/视频预览
        if (previewMessage != null) {
            // While the preview is shown, this handler takes the back press, so back closes the
            // preview instead of leaving the chat.
            BackHandler { previewMessage = null }
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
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
                    // Burn-after-read images get no save button.
                    if (!previewMessage!!.isBurnAfterRead) {
                        IconButton(
                            onClick = {
                                coroutineScope.launch {
                                    // saveImagePreview receives the preview holder rather than the
                                    // message itself.
                                    saveImagePreview(context, previewMessageState)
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
                    // These states are remembered inside the VIDEO branch, so they start fresh
                    // each time a video preview enters composition.
                    var localVideoPath by remember { mutableStateOf<String?>(null) }
                    var isVideoLoading by remember { mutableStateOf(true) }
                    var isPlaying by remember { mutableStateOf(false) }
                    var currentPosition by remember { mutableStateOf(0L) }
                    var duration by remember { mutableStateOf(0L) }
                    var isDragging by remember { mutableStateOf(false) }
                    val videoController = remember { VideoPlayerController() }
                    val videoRepo = remember { LocalMessageRepository.getInstance(context) }
                    // Video content is "url|thumbnail"; substringBefore keeps the whole string
                    // when there is no "|".
                    val videoUrl = previewMessage!!.content.substringBefore("|")

                    // 优先使用本地缓存的视频文件
                    LaunchedEffect(previewMessage!!.id) {
                        // Keyed on the message id. The spinner shows until the cache lookup
                        // returns, and a null path means no cached file.
                        isVideoLoading = true
                        if (previewMessage != null) {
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
                            // Position updates are dropped while the slider is being dragged, so
                            // playback does not pull the thumb away from the user's finger.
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
                            // A pause button shows while playing; the play button appears only
                            // once a duration above zero has been reported.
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
                            // Controls stay hidden until the duration is known, which also keeps
                            // the slider's fraction from dividing by zero.
                            if (duration > 0L) {
                                Column(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .background(Color.Black.copy(alpha = 0.6f))
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    // Burn-after-read videos get no save button.
                                    if (!previewMessage!!.isBurnAfterRead) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End
                                        ) {
                                            IconButton(
                                                onClick = {
                                                    coroutineScope.launch {
                                                        saveVideo(context, videoUrl)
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
                                    // The slider works in fractions of the duration: 15000 ms of
                                    // 60000 shows 0.25. Dragging to 0.5 sets the position to 30000
                                    // ms, while isDragging holds off player updates until release.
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
                                                // Releasing the slider seeks to the dragged
                                                // position, and a paused video is resumed, so a
                                                // release always ends with playback running.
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
            // Back during a burn preview ends it early with the same outcome as the countdown: the
            // message is stored as burned and the list reloads without scrolling. Clearing the
            // state also reruns the countdown effect, which clears FLAG_SECURE.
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
                        // Shows the countdown value written by the effect above, from 10s down to
                        // 1s.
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
            // The burned notice closes on back or on a tap anywhere on the overlay.
            BackHandler { burnedPreviewMessage = null }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit) {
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

/**
 * Small accessors over MutableState values. loadMessages reads and writes its holders only through
 * getIsInitialLoad, setIsLoading, getMessageList and setSuppressKeyboardHide.
 */
fun getMessageList(state: androidx.compose.runtime.MutableState<List<Message>>): List<Message> = state.value
private fun getFlagOne(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getFlagTwo(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setFlagTwo(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getTypingUsers(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value
private fun getQuote(state: androidx.compose.runtime.MutableState<QuoteMessage?>): QuoteMessage? = state.value
fun getSelectedMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
private fun getEditingMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
fun getScrollIndex(state: androidx.compose.runtime.MutableState<Int>): Int = state.value
private fun setScrollIndex(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }
private fun getContextMessage(state: androidx.compose.runtime.MutableState<Message?>): Message? = state.value
private fun getInputText(state: androidx.compose.runtime.MutableState<String>): String = state.value
fun getUploadProgress(state: androidx.compose.runtime.MutableState<Map<String, String>>): Map<String, String> = state.value
private fun getFlagThree(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setFlagThree(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getFlagFour(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun setFlagFour(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
fun getIsInitialLoad(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setIsInitialLoad(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSuppressKeyboardHide(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
fun setSuppressKeyboardHide(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// ── Load or refresh messages ──────────────────────────────────────────────────
fun loadMessages(
    scope: CoroutineScope,
    repository: LocalMessageRepository,
    chat: GroupChat,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    scrollToBottom: Boolean = false
) {
    // All work runs in one coroutine on the given scope, and the call returns at once. The
    // database rows only seed the shared flow; the visible list changes when the screen's
    // collector picks up that emission.
    scope.launch {
        // The spinner is raised only before the first non-empty load, so later refreshes reload
        // silently.
        if (getIsInitialLoad(isInitialLoad)) setIsLoading(isLoading, true)
        // Any exception from the read or the seed is printed and swallowed, and the spinner is
        // still cleared below.
        try {
            val dbMessages = repository.getMessagesByChatId(chat.id)
            // Seed the shared per-chat message flow with the cached messages.
            MessagePollingService.initChatMessageFlow(chat.id, dbMessages)
        } catch (e: Exception) { e.printStackTrace() }
        setIsLoading(isLoading, false)
        // The scroll target is read from the messages holder after a 50 ms pause. Suppression is
        // held 350 ms more so the animated scroll does not count as a user drag that hides the
        // keyboard.
        if (scrollToBottom && getMessageList(messages).isNotEmpty()) {
            setSuppressKeyboardHide(suppressKeyboardHide, true)
            kotlinx.coroutines.delay(50)
            listState.animateScrollToItem(getMessageList(messages).size - 1)
            kotlinx.coroutines.delay(350)
            setSuppressKeyboardHide(suppressKeyboardHide, false)
        }
    }
}

// ── Optimistic send; the message type defaults to "text" ─────────────────────
suspend fun optimisticGroupSend(
    repository: LocalMessageRepository,
    scope: CoroutineScope,
    friendRemarks: MutableState<Map<String, String>>,
    groupId: String,
    content: String,
    sendAction: suspend () -> Result<GroupMessageDTO>
): Result<GroupMessageDTO> = optimisticGroupSend(repository, scope, friendRemarks, groupId, content, "text", sendAction)

/**
 * Shows a message at once and sends it in the background. The launched coroutine adds a temporary
 * UPLOADING row to the flow and the database and runs sendAction. It then replaces the temporary
 * row with the server copy, or marks it FAILED. The function returns without waiting, always with
 * a Success built from the temporary row.
 */
suspend fun optimisticGroupSend(
    localRepo: LocalMessageRepository, scope: CoroutineScope, friendRemarks: MutableState<Map<String, String>>,
    groupId: String, content: String, messageType: String, sendAction: suspend () -> Result<GroupMessageDTO>
): Result<GroupMessageDTO> {
    localRepo.unmarkChatCleared(groupId)
    // The temporary id is "temp_" plus the current milliseconds plus nanoTime modulo 1000, so two
    // sends in the same millisecond usually still get different ids.
    val tempMsgId = "temp_${System.currentTimeMillis()}_${System.nanoTime() % 1000}"
    // The temporary row carries the session's user id (empty when null), name and avatar, and
    // starts as UPLOADING.
    val nowStr = com.example.chatapp.ui.util.TimeFormat.nowString()

    // Temporary local message shown while the send is in flight
    val optimisticLocalMsg = LocalMessage(
        messageId = tempMsgId, chatId = groupId, senderId = SessionManager.userId ?: "",
        senderName = SessionManager.name, senderAvatar = SessionManager.avatar,
        content = content, type = messageType, sendTime = nowStr, isSelf = true,
        uploadStatus = "UPLOADING"
    )

    scope.launch {
        // Appended to the flow first, so the bubble appears before the database write completes.
        MessagePollingService.appendMessageToFlow(groupId, optimisticLocalMsg)
        localRepo.insertMessage(optimisticLocalMsg)
        // The chat preview first shows the first 50 characters of the raw content; a successful
        // send replaces it with the formatted preview.
        localRepo.updateGroupChatLastMessage(groupId, content.take(50), nowStr, 0)

        // sendAction runs inside the launched coroutine, so the return value is Success whatever
        // sendAction yields; a send error shows up only as the FAILED state.
        val result = sendAction()
        when (result) {
            is Result.Success -> {
                val dto = result.data
                val localDb = dto.toLocalMessage(groupId)
                // Between this append and the removal below, the flow briefly holds both the
                // temporary and the server copy.
                MessagePollingService.appendMessageToFlow(groupId, localDb)

                try {
                    localRepo.insertMessage(localDb)
                    // The temporary row and its list entry go only after the server copy is inserted, so
                    // the chat never lacks both.
                    localRepo.physicalDeleteMessageById(tempMsgId)
                    MessagePollingService.removeMessageFromFlow(groupId, tempMsgId)
                    // The preview comes from formatGroupPreview with the remark cached for
                    // dto.sender_id, and the server's send_time becomes the chat's last-message
                    // time.
                    localRepo.updateGroupChatLastMessage(
                        groupId,
                        formatGroupPreview(dto, friendRemarks.value[dto.sender_id]),
                        dto.send_time,
                        0
                    )
                } catch (e: Exception) {
                    // If storing the server copy fails, that copy leaves the flow and the
                    // temporary row stays, marked FAILED with the exception text or "数据库保存失败".
                    MessagePollingService.removeMessageFromFlow(groupId, localDb.messageId)
                    localRepo.updateMessageUploadFailed(tempMsgId, e.message ?: "数据库保存失败")
                    // The transform marks a message FAILED with progress 0 when it has the
                    // temporary id or is still UPLOADING; other messages pass through unchanged.
                    MessagePollingService.updateMessageInFlow(groupId, tempMsgId) { msg ->
                        if (msg.messageId == tempMsgId || msg.uploadStatus == "UPLOADING") {
                            msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                        } else msg
                    }
                }
            }

            is Result.Error -> {
                // On a send error, the temporary row is kept and marked FAILED with the server's
                // message, which the bubble then shows beside its retry control.
                localRepo.updateMessageUploadFailed(tempMsgId, result.message)
                MessagePollingService.updateMessageInFlow(groupId, tempMsgId) { msg ->
                    if (msg.messageId == tempMsgId || msg.uploadStatus == "UPLOADING") {
                        msg.copy(uploadStatus = "FAILED", uploadProgress = 0f)
                    } else msg
                }
            }
        }
    }
    // The returned DTO mirrors the temporary row, temp_ id included, so callers never get the
    // server id from this return value.
    val optimisticDto = GroupMessageDTO(
        id = tempMsgId, group_id = groupId, content = content, type = messageType,
        sender_id = SessionManager.userId ?: "", sender_name = SessionManager.name,
        sender_avatar = SessionManager.avatar, send_time = nowStr, is_self = true
    )
    return Result.Success(optimisticDto)
}

// 群聊的阅后即焚查看（私聊的 startBurnView 标记的是私聊消息）
fun startGroupBurnView(
    scope: CoroutineScope, burnPreviewMessage: MutableState<Message?>, burnCountdown: MutableState<Int>, targetMessage: Message
) {
    // Marks the message viewed on the server in the background, then opens the preview. Setting
    // burnPreviewMessage is what starts the countdown effect, and burnCountdown restarts at 10.
    scope.launch { UserRepository.markGroupBurnMessageViewed(targetMessage.id) }
    burnPreviewMessage.value = targetMessage
    burnCountdown.value = 10
}

/**
 * Draws one message row and its action menu. Recalled and system messages return early with a
 * centred line. Other messages get an optional checkbox, an avatar and a bubble chosen by type,
 * with placeholders for pending or failed image and video uploads. Each bubble's long press sets
 * showMenu, and the menu forwards to the callbacks passed in.
 */
@Composable
fun GroupMessageItem(
    message: Message,
    senderName: String,
    onBurnImageClick: (Message) -> Unit = {},
    onBurnedImageClick: (Message) -> Unit = {},
    onMediaClick: (Message) -> Unit = {},
    onOpenMenu: (Message) -> Unit = {},
    onCopy: () -> Unit = {},
    onForward: () -> Unit = {},
    onRecall: () -> Unit = {},
    onMultiSelect: () -> Unit = {},
    onQuote: () -> Unit = {},
    onDelete: () -> Unit = {},
    onEditRecalled: (String) -> Unit = {},
    onRetryUpload: (Message) -> Unit = {},
    onDeleteMessage: (Message) -> Unit = {},
    isSelected: Boolean = false,
    isMultiSelectMode: Boolean = false,
    onSelectToggle: () -> Unit = {},
    onFriendDetail: (User, String) -> Unit = { _, _ -> },
    onGroupCardClick: (String) -> Unit = {},
    onPostDetail: (String) -> Unit = {},
    scope: CoroutineScope? = null
) {
    var showMenu by remember { mutableStateOf(false) }
    val defaultScope = rememberCoroutineScope()
    // remember without a key keeps the scope chosen on first composition; a different scope passed
    // later is ignored.
    val coroutineScope = remember { scope ?: defaultScope }
    // Counts as the user's own message when the sender id matches the session user or the message
    // is flagged isSelf.
    val isSelf = message.senderId == SessionManager.userId || message.isSelf
    val context = LocalContext.current

    // 撤回状态拦截
    if (message.isRecalled) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "该消息已被撤回",
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
            // 如果是自己发的消息撤回的，提供重新编辑
            if (isSelf) {
                // Age is measured from recalledAt, or from sendTime when that is empty. An
                // unparseable time gives Long.MAX_VALUE, which hides the re-edit link.
                val recallTime = if (message.recalledAt.isNotEmpty()) message.recalledAt else message.sendTime
                val date = TimeFormat.parseTime(recallTime)
                val timeDiff = if (date != null) System.currentTimeMillis() - date.time else Long.MAX_VALUE

                // 3分钟=180000毫秒，且仅限文本消息
                if (timeDiff <= 180_000 && message.type == MessageType.TEXT) {
                    // Re-edit appears only for the user's own text messages recalled within 180000
                    // ms: 120000 ms ago shows it, 200000 ms does not.
                    Text(
                        text = " 重新编辑",
                        fontSize = 12.sp,
                        color = Color(0xFF07C160),
                        modifier = Modifier.clickable {
                            // Re-edit restores recalledContent, falling back to content when that
                            // is empty.
                            val content = message.recalledContent.ifEmpty { message.content }
                            onEditRecalled(content)
                        }
                    )
                }
            }
        }
        return // 已撤回的消息直接 return，不再渲染下方的气泡
    }
    // 系统消息渲染
    if (message.type == MessageType.SYSTEM) {
        // System messages render as centred grey text, with no avatar, checkbox or menu.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message.content,
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 多选checkbox — 仅点击checkbox区域切换选中
        if (isMultiSelectMode) {
            // In multi-select mode, selection is toggled by this 24 dp box, by the avatar and by
            // taps on the bubble.
            Box(modifier = Modifier.size(24.dp).clickable(true) { onSelectToggle() }, contentAlignment = Alignment.Center) {
                CircularCheckBox(checked = isSelected)
            }
            Spacer(Modifier.width(8.dp))
        }
        // 对方头像（非自己发的）— 多选模式下点击切换选中，否则查看名片
        if (!isSelf) {
            // The avatar toggles selection in multi-select mode. Otherwise it opens the sender's
            // details, preferring the passed senderName over the message's own name.
            val avatarClickModifier = if (isMultiSelectMode) {
                Modifier.pointerInput(message.id) {
                    detectTapGestures(onTap = { onSelectToggle() })
                }
            } else {
                Modifier.clickable {
                    onFriendDetail(User(message.senderId, senderName.ifEmpty { message.senderName }, message.senderAvatar), "")
                }
            }
            NetworkAvatar(
                avatarUrl = message.senderAvatar,
                name = senderName.ifEmpty { message.senderName },
                size = 36,
                modifier = Modifier.padding(top = 4.dp).then(avatarClickModifier)
            )
            Spacer(Modifier.width(8.dp))
        }

        // 消息气泡区域 — 多选模式下点击切换选中
        val bubbleClickModifier = if (isMultiSelectMode) {
            // pointerInput is keyed on the message id, so the tap handler is rebuilt when the row
            // shows a different message.
            Modifier.pointerInput(message.id) {
                detectTapGestures(onTap = { onSelectToggle() })
            }
        } else Modifier

        Column(
            modifier = Modifier.widthIn(max = 280.dp).then(bubbleClickModifier),
            horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start
        )
        {
            // The sender label is shown only for others' messages, and only when a name was passed
            // in.
            if (!isSelf && senderName.isNotEmpty()) {
                Text(
                    text = senderName,
                    fontSize = 12.sp,
                    color = Color(0xFF666666),
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // 获取上传状态
            val uploadStatus = message.uploadStatus
            val isUploading = uploadStatus == UploadStatus.UPLOADING
            val isFailed = uploadStatus == UploadStatus.FAILED

            // 只有非上传中的消息（或者非图片/视频消息），才用 content 字段渲染气泡
            val shouldRenderContentBubble = !(isUploading || isFailed) || (message.type != MessageType.IMAGE && message.type != MessageType.VIDEO)
            // The normal bubble is drawn unless an image or video is UPLOADING or FAILED. An
            // uploading text still draws its bubble, while an uploading image falls through to the
            // placeholder below.
            if(shouldRenderContentBubble){
                when (message.type) {
                    MessageType.IMAGE -> {
                        // Image cases are checked in order: flagged "[图片违规]" content, an already
                        // burned burn-after-read image, an unviewed one, then a plain image loaded
                        // from its content URL. isBurned is tested first, so a viewed image never
                        // offers the view action again.
                        if (message.content == "[图片违规]") {
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        // Each bubble's pointerInput is keyed on
                                        // isMultiSelectMode, so the handler restarts when the mode
                                        // flips; otherwise the tap lambda would keep the mode it
                                        // started with.
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF5F5F5)
                            ) { Text( " 图片违规") }
                        } else if (message.isBurnAfterRead && message.isBurned) {
                            // 已阅即焚：已经看过的图片
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(108.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onBurnedImageClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if(isSelf) Color(0xFF95EC69) else Color.White
                            ) { Text("已阅即焚") }
                        } else if (message.isBurnAfterRead) {
                            // 未看过的已阅即焚图片
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(108.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onBurnImageClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = if(isSelf) Color(0xFF95EC69) else Color.White
                            ) { Text("点击查看") }
                        } else {
                            // 普通图片：Content 都是网络 URL
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp).aspectRatio(1f)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Transparent
                            ) { AsyncImage(model = message.content, contentDescription = "图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        }
                    }
                    MessageType.VIDEO -> {
                        if (message.content == "[视频违规]") {
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF5F5F5)
                            ) { Text( " 视频违规") }
                        } else {
                            // 视频消息：Content 都是网络 URL|Thumb
                            val (videoUrl, thumbUrl) = message.content.split("|").let {
                                // Splits "url|thumb". Without a "|" the thumbnail is empty and
                                // only the play glyph is drawn on black.
                                it.getOrNull(0) to (it.getOrNull(1) ?: "")
                            }
                            Surface(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp).width(126.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onMediaClick(message)
                                            }
                                        )
                                    },
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Black
                            ) {
                                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                                    if (thumbUrl.isNotEmpty()) AsyncImage(model = thumbUrl, contentDescription = "视频缩略图", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    Icon(painterResource(android.R.drawable.ic_media_play), "播放", Modifier.size(48.dp), tint = Color.White)
                                }
                            }
                        }
                    }
                    MessageType.VOICE -> {
                        // 格式: audioUrl|duration
                        val voiceParts = message.content.split("|")
                        // Voice content is "audioUrl|seconds"; a missing or non-numeric seconds
                        // part becomes 0.
                        val voiceUrl = voiceParts.getOrNull(0) ?: ""
                        val duration = voiceParts.getOrNull(1)?.toIntOrNull() ?: 0
                        // 语音波形动画状态
                        val isPlayingState = remember { mutableStateOf(false) }
                        val isPlaying by isPlayingState
                        val playProgressState = remember { mutableStateOf(0) } // 播放进度（秒）
                        val playProgress by playProgressState
                        // This local scope shadows the parameter, so playback coroutines are tied
                        // to this voice bubble's composition.
                        val scope = rememberCoroutineScope()
                        val repository = remember { LocalMessageRepository.getInstance(context) }
                        // Width grows 4 dp per second from 120 dp and caps at 240 dp: 10 s gives
                        // 160 dp, and 30 s or more gives 240 dp.
                        Surface(
                            modifier = Modifier.padding(start = if (isSelf) 8.dp else 0.dp, end = if (isSelf) 0.dp else 8.dp)
                                .width(minOf(duration * 4 + 120, 240).dp)
                                .height(40.dp)
                                .pointerInput(isMultiSelectMode) {
                                    // In normal mode a tap toggles playback through togglePlay,
                                    // using this bubble's own state holders.
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = {
                                            if (isMultiSelectMode) onSelectToggle()
                                            else togglePlay(scope, isPlayingState, playProgressState, repository, message, voiceUrl)
                                        }
                                    )
                                },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Row(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // 播放中显示波形动画，否则显示播放图标
                                if (isPlaying) {
                                    // 波形动画
                                    VoiceWaveAnimation(color = if (isSelf) Color.White else Color(0xFF666666))
                                } else {
                                    Icon(painterResource(android.R.drawable.ic_media_play), "播放",
                                        Modifier.size(20.dp), tint = if (isSelf) Color.White else Color(0xFF666666))
                                }
                                // 剩余时长
                                val remaining = if (isPlaying) {
                                    (duration - playProgress).coerceAtLeast(0)
                                } else duration
                                // While playing, the label counts down and never goes below 0: a
                                // 12 s clip at progress 5 shows 7″. When stopped it shows the full
                                // length.
                                Text("${remaining}″", color = Color.Black, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                    MessageType.CARD -> {
                        // Nothing is drawn when cardMessage is null; the same holds for group
                        // cards and shared posts below.
                        val card = message.cardMessage
                        if (card != null) {
                            // Card taps call onFriendDetail inside cardScope.launch. onClick stays
                            // empty because the pointerInput modifier handles taps.
                            val cardScope = rememberCoroutineScope()
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else cardScope.launch { onFriendDetail(User(card.userId, card.name, card.avatar), "") }
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                onClick = {}
                            )
                        }
                    }
                    MessageType.GROUP_CARD -> {
                        val card = message.cardMessage
                        if (card != null) {
                            // card.userId is the value handed to onGroupCardClick.
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onGroupCardClick(card.userId)
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                subtitle = "群聊",
                                onClick = {}
                            )
                        }
                    }
                    MessageType.POST_SHARE -> {
                        val card = message.cardMessage
                        if (card != null) {
                            // card.userId is the value handed to onPostDetail.
                            CardMessageBubble(
                                modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                    .pointerInput(isMultiSelectMode) {
                                        detectTapGestures(
                                            onLongPress = { if (!message.isRecalled) showMenu = true },
                                            onTap = {
                                                if (isMultiSelectMode) onSelectToggle()
                                                else onPostDetail(card.userId)
                                            }
                                        )
                                    },
                                userId = card.userId,
                                name = card.name,
                                avatar = card.avatar,
                                subtitle = "帖子",
                                onClick = {}
                            )
                        }
                    }
                    else -> {
                        // TEXT 和其他消息类型：气泡样式 — 长按弹出菜单
                        val bubbleShape = if (isSelf) RoundedCornerShape(16.dp, 16.dp, 0.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 0.dp)
                        // One corner is left square, following RoundedCornerShape's topStart,
                        // topEnd, bottomEnd, bottomStart order: bottom-end for the user's own
                        // messages, bottom-start for others. These bubbles react only to long
                        // press for the menu and, in multi-select mode, to tap.
                        Surface(
                            modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)
                                .pointerInput(isMultiSelectMode) {
                                    detectTapGestures(
                                        onLongPress = { if (!message.isRecalled) showMenu = true },
                                        onTap = { if (isMultiSelectMode) onSelectToggle() }
                                    )
                                },
                            shape = bubbleShape,
                            color = if (isSelf) Color(0xFF95EC69) else Color.White
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalAlignment = Alignment.Start) {
                                // A quoted message is drawn above the text, in a darker green tile
                                // for the user's own messages or light grey for others.
                                if (message.quoteMessage != null) {
                                    Surface(color = Color(if (isSelf) 0xFF05A050 else 0xFFF0F0F0),
                                        shape = RoundedCornerShape(6.dp)) {
                                        MessageQuoteContent(message, isSelf, "")
                                    }
                                }
                                Text(message.content, color = Color.Black, fontSize = 16.sp, lineHeight = 22.sp)
                            }
                        }
                    }
                }
            } else {
                // 上传中或上传失败的占位 UI
                val isImage = message.type == MessageType.IMAGE
                // The placeholder shows the local thumbnail for videos or the local file for
                // images, and a generic image drawable when that path is empty.
                val filePath = if (isImage) message.localImagePath else message.localVideoPath
                val thumbPath = message.localThumbnailPath

                Column(modifier = Modifier.padding(start = if(isSelf) 8.dp else 0.dp, end = if(isSelf) 0.dp else 8.dp)) {
                    Surface(
                        modifier = Modifier.width(126.dp).aspectRatio(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Black
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // 展示本地文件的预览图
                            if (!isImage && thumbPath.isNotEmpty()) {
                                AsyncImage(
                                    model = thumbPath,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.85f
                                )
                            } else if (isImage && filePath.isNotEmpty()) {
                                AsyncImage(
                                    model = filePath,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.85f
                                )
                            } else {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_media_image),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    alpha = 0.60f
                                )
                            }

                            // 上传进度遮罩层
                            if (isUploading) {
                                Box(
                                    modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                                        // uploadProgress is a fraction from 0 to 1: 0.42 fills the
                                        // ring 42% and the label reads "42%".
                                        CircularProgressIndicator(progress = message.uploadProgress, modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                                        Spacer(Modifier.height(2.dp))
                                        Text(text = "${(message.uploadProgress * 100).toInt()}%", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }

                            // 上传失败重试按钮
                            if (isFailed) {
                                Box(
                                    modifier = Modifier.size(60.dp).background(Color(0x80000000), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                                        // Only the retry icon is clickable here, and onRetryUpload
                                        // receives the whole failed message.
                                        Icon(
                                            painterResource(id = R.drawable.ic_resend),
                                            contentDescription = "重试",
                                            modifier = Modifier.size(24.dp).clickable { onRetryUpload(message) },
                                            tint = Color.White
                                        )
                                        Spacer(Modifier.height(2.dp))
                                        Text(text = "重试", color = Color.White, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                    if (isFailed) {
                        Row(
                            modifier = Modifier.wrapContentWidth().padding(top = 4.dp),
                            horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An empty fail reason falls back to the generic prompt; the delete
                            // link passes the message to onDeleteMessage.
                            val reason = message.uploadFailReason
                            Text(
                                text = if (reason.isEmpty()) "发送失败，点击重试" else reason,
                                color = Color(0xFFFF3B30),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Text(
                                text = "删除",
                                color = Color(0xFFFF3B30),
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    onDeleteMessage(message)
                                }.padding(horizontal = 8.dp)
                            )
                        }
                    }
                }
            }

        }

        // 自己头像
        if (isSelf) {
            Spacer(Modifier.width(8.dp))
            NetworkAvatar(
                avatarUrl = message.senderAvatar,
                name = senderName.ifEmpty { message.senderName },
                size = 36,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
    // 根据 showMenu 弹出操作菜单
    if (showMenu) {
        // The Popup is centred on this item's layout, and tapping outside dismisses it through
        // onDismissRequest.
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = { showMenu = false }
        ) {
            // Only the dismiss lambda resets showMenu; each menu item calls it before its own
            // action, so choosing an action closes the menu.
            GroupMessageActionMenu(message, {
                showMenu = false
            }, onCopy, onForward, onRecall, onMultiSelect, onQuote, onDelete)
        }
    }
}

/**
 * Dark horizontal menu of actions. Copy appears only for TEXT messages; forward, recall,
 * multi-select, quote and delete appear for every message that reaches the menu. Each item calls
 * onDismiss first, then its own callback.
 */
@Composable
fun GroupMessageActionMenu(
    message: Message,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onRecall: () -> Unit,
    onMultiSelect: () -> Unit,
    onQuote: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp)
            .background(Color(0xFF4C4C4C), RoundedCornerShape(8.dp))
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (message.type == MessageType.TEXT) {
            Column(
                modifier = Modifier.clickable { onDismiss(); onCopy() }.padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.ic_copy), "复制", modifier = Modifier.size(20.dp))
                Text(text = "复制", color = Color.White, fontSize = 12.sp)
            }
        }
        Column(
            modifier = Modifier.clickable { onDismiss(); onForward() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_forward), "转发", modifier = Modifier.size(20.dp))
            Text(text = "转发", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onDismiss(); onRecall() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_revert), "撤回", modifier = Modifier.size(20.dp))
            Text(text = "撤回", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onDismiss(); onMultiSelect() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_multi_select), "多选", modifier = Modifier.size(20.dp))
            Text(text = "多选", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onDismiss(); onQuote() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_quote), "引用", modifier = Modifier.size(20.dp))
            Text(text = "引用", color = Color.White, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.clickable { onDismiss(); onDelete() }.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.ic_delete), "删除", modifier = Modifier.size(20.dp))
            Text(text = "删除", color = Color.White, fontSize = 12.sp)
        }
    }
}

private fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun invokeWithMessage(callback: (Message) -> Unit, message: Message) {
    callback(message)
}

/**
 * togglePlay reads and writes its voice state holders through these accessors.
 */
private fun readIsPlayingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsPlayingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress(state: MutableState<Int>): Int = state.value
private fun writeProgress(state: MutableState<Int>, value: Int) {
    state.value = value
}

/* ---------- VOICE PLAYBACK CONTROL ---------- */
private fun togglePlay(
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    playProgress: MutableState<Int>,
    repository: LocalMessageRepository,
    mm: Message,
    voiceUrl: String,
) {
    // A tap while playing stops the shared player and resets progress to 0; otherwise playback
    // starts in a coroutine.
    if (readIsPlayingFlag(isPlaying)) {
        VoicePlayManager.stop()
        writeIsPlayingFlag(isPlaying, false)
        writeProgress(playProgress, 0)
    } else {
        scope.launch {
            // Prefer the locally cached file, fall back to the remote URL
            val local = repository.downloadVoiceIfNeeded(mm.id, voiceUrl)
            val source = local ?: voiceUrl
            // isPlaying turns true only after the download step returns, just before play starts.
            writeProgress(playProgress, 0)
            writeIsPlayingFlag(isPlaying, true)
            // The progress callback writes seconds into playProgress. The completion callback
            // clears isPlaying and progress, so the bubble returns to its full-length label.
            VoicePlayManager.play(
                mm.id,
                source,
                { progress: Int -> writeProgress(playProgress, progress) },
                {
                    writeIsPlayingFlag(isPlaying, false)
                    writeProgress(playProgress, 0)
                }
            )
        }
    }
}

// Closes the menu, then runs the callback that matches the chosen action's label.
private fun onActionSelected(
    onDismiss: () -> Unit, action: GroupMessageAction,
    onCopy: () -> Unit, onForward: () -> Unit, onRecall: () -> Unit,
    onMultiSelect: () -> Unit, onQuote: () -> Unit, onDelete: () -> Unit
) {
    onDismiss()
    when (action.label) {
        "复制" -> onCopy()
        "转发" -> onForward()
        "撤回" -> onRecall()
        "多选" -> onMultiSelect()
        "引用" -> onQuote()
        "删除" -> onDelete()
    }
}

@Composable
fun GroupTimeSeparator(sendTime: String) {
    // Remembered per sendTime, so parsing and formatting run only when the time changes; an
    // unparseable time is shown as the raw string.
    val displayTime = remember(sendTime) {
        val date = TimeFormat.parseTime(sendTime)
        if (date != null) TimeFormat.formatSeparator(date, Date()) else sendTime
    }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text = displayTime, color = Color(0xFF999999), fontSize = 12.sp)
    }
}

/**
 * Decides whether a time separator goes above current. The first message always gets one; an
 * unparseable current time never does. An unparseable previous time or a day change always does.
 * Otherwise a gap of at least 300000 ms does: 10:00 then 10:04:59 gives none, 10:00 then 10:05
 * gives one. A same-day current time earlier than the previous one gives a negative gap and no
 * separator.
 */
fun shouldShowGroupTime(current: Message, previous: Message?): Boolean {
    if (previous == null) return true
    val curDate = TimeFormat.parseTime(current.sendTime) ?: return false
    val prevDate = TimeFormat.parseTime(previous.sendTime) ?: return true
    if (!TimeFormat.isSameDay(curDate, prevDate)) return true
    return (curDate.time - prevDate.time) >= 5 * 60 * 1000L
}
