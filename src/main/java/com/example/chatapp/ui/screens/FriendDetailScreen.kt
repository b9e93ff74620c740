/*
 * Shows one user's profile and, depending on whether that user is a friend, yourself or a
 * stranger, offers sending a message, a friend request or blacklisting. FriendDetailScreen keeps
 * its data in MutableState holders and passes the holders themselves to child composables and
 * helpers, so they can change values that this function reads back when it recomposes. Data comes
 * from UserRepository on first composition and again on every resume, while MessagePollingService
 * pushes online-status changes. SendCardDialog lets the user pick up to 9 friends or groups to
 * receive this profile as a card, and CardShareContactItem draws each row of that picker.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.chatapp.R
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.components.MemberRequiredDialog
import com.example.chatapp.ui.components.NetworkAvatar
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 好友详情界面
 *
 * @param friend 好友用户对象
 * @param isFriend 是否已是好友
 * @param isSelf 是否为当前用户自己
 * @param source 申请添加好友时附带的来源
 * @param onBack 返回回调函数
 * @param onSendMessage 发送消息回调函数，传入用户对象
 * @param onEdit 编辑回调函数
 * @param onPinChange 置顶变化回调函数
 * @param modifier Modifier修饰符
 */
@Composable
fun FriendDetailScreen(
    friend: User,
    isFriend: Boolean = true,
    isSelf: Boolean = false,
    source: String = "",
    onBack: () -> Unit,
    onSendMessage: (User) -> Unit,
    onEdit: () -> Unit,
    onPinChange: (Boolean) -> Unit = {},
    onToggleMute: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each value is kept both as a MutableState holder, which is handed to children, and as a
    // delegated var for local use; both refer to the same state. The remember calls have no key,
    // so a later change of the isFriend argument does not reset isFriendLocal.
    val isFriendLocalState = remember { mutableStateOf(isFriend) }
    var isFriendLocal by isFriendLocalState
    val remarkState = remember { mutableStateOf("") }
    var remark by remarkState
    val showCardDialogState = remember { mutableStateOf(false) }
    var showCardDialog by showCardDialogState
    val showClearMsgDialogState = remember { mutableStateOf(false) }
    var showClearMsgDialog by showClearMsgDialogState
    val isPinnedState = remember { mutableStateOf(false) }
    var isPinned by isPinnedState
    val isMutedState = remember { mutableStateOf(false) }
    var isMuted by isMutedState
    // Mute changes, from the switch or a reload, are handed on to the caller.
    LaunchedEffect(isMuted) { onToggleMute(isMuted) }
    val isBlacklistState = remember { mutableStateOf(false) }
    var isBlacklist by isBlacklistState
    val chatIdState = remember { mutableStateOf("") }
    var chatId by chatIdState
    // Starts from the status carried by the friend object; after that only the polling listener
    // below changes it.
    val friendStatusState = remember { mutableStateOf(friend.status) }
    var friendStatus by friendStatusState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The effect is keyed on friend.id, so showing another user removes the old listener and
    // registers one that filters on the new id. onDispose passes the same lambda instance that was
    // registered, so the service gets back the exact object it was given.
    DisposableEffect(friend.id) {
        val listener: (String, String) -> Unit = { userId, status ->
            if (userId == friend.id) {
                friendStatus = status
            }
        }
        MessagePollingService.setOnlineStatusListener(listener)
        onDispose { MessagePollingService.clearOnlineStatusListener(listener) }
    }

    // Stays CanAdd until loadFriendDetail has read the outgoing requests. sending blocks a second
    // request while the first one is still running.
    val addFriendStateState = remember { mutableStateOf<AddFriendButtonState>(AddFriendButtonState.CanAdd) }
    var addFriendState by addFriendStateState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val showBlacklistConfirmDialogState = remember { mutableStateOf(false) }
    var showBlacklistConfirmDialog by showBlacklistConfirmDialogState

    // 好友：获取会话和好友设置；非好友：获取黑名单状态和好友申请状态
    suspend fun loadFriendDetail() {
        // The chat id is fetched first. If that fails, chatId keeps its previous value (empty at
        // the start), and the settings request still runs.
        if (isFriendLocal) {
            val chatResult = UserRepository.getOrCreateChat(friend.id)
            if (chatResult is Result.Success) {
                chatId = chatResult.data
            }
            when (val settingResult = UserRepository.getFriendSetting(friend.id)) {
                is Result.Success -> {
                    remark = settingResult.data.remark
                    isPinned = settingResult.data.is_pinned
                    isMuted = settingResult.data.is_muted
                    isBlacklist = settingResult.data.is_blacklist
                }
                is Result.Error -> {}
            }
        } else {
            // Nothing is loaded for one's own profile. The add and blacklist buttons are hidden
            // when isSelf is true anyway.
            if (isSelf) return
            when (val settingResult = UserRepository.getFriendSetting(friend.id)) {
                is Result.Success -> isBlacklist = settingResult.data.is_blacklist
                is Result.Error -> {}
            }
            // Only the first outgoing request whose target_id matches this user decides the button
            // state.
            when (val out = UserRepository.listOutgoingFriendRequests()) {
                is Result.Success -> {
                    val request = out.data.find { it.target_id == friend.id }
                    addFriendState = when {
                        request == null -> AddFriendButtonState.CanAdd
                        // Any status other than pending or rejected falls through to CanAdd below.
                        request.status == "pending" -> AddFriendButtonState.AlreadyApplied
                        request.status == "rejected" -> {
                            val reqTime = parseRequestTime(request.created_at)
                            // Integer division truncates to whole hours. A rejection 30 hours old
                            // gives 30 and CanAdd. One 5.5 hours old gives 5 and Rejected(19). An
                            // unparseable time becomes now, which gives 0 and Rejected(24).
                            val diffHours = (System.currentTimeMillis() - reqTime) / 3600000
                            if (diffHours >= 24) AddFriendButtonState.CanAdd
                            else AddFriendButtonState.Rejected(24 - diffHours)
                        }
                        else -> AddFriendButtonState.CanAdd
                    }
                }
                is Result.Error -> {}
            }
        }
    }

    // First load for each user id shown.
    LaunchedEffect(friend.id) {
        loadFriendDetail()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Reloads on every ON_RESUME, so changes made on other screens appear when the user returns
    // here. The observer is removed again when the owner or friend.id changes or the screen leaves
    // composition.
    DisposableEffect(lifecycleOwner, friend.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Launched in the composition's scope, so a load still running is cancelled when
                // the screen leaves composition.
                scope.launch {
                    loadFriendDetail()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // The top bar receives the isFriendLocal holder, not its current value.
                FriendDetailTopBar(
                    onBack = onBack,
                    isSelf = isSelf,
                    onEdit = onEdit,
                    isFriendLocal = isFriendLocalState
                )
            }

            // weight(1f) gives the scrolling middle part all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    FriendDetailInfo(
                        friend = friend,
                        remark = remarkState
                    )
                }

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // A new FriendDetailCardContent is built on each recomposition from the
                    // current holders, and its Content runs inside with(...). Through the holders
                    // it can set the pin, mute, chat id and dialog flags that this function reacts
                    // to below.
                    with(FriendDetailCardContent(
                        friend = friend,
                        isFriendLocal = isFriendLocalState,
                        friendStatus = friendStatusState,
                        isPinned = isPinnedState,
                        scope = scope,
                        onPinChange = onPinChange,
                        context = context,
                        isMuted = isMutedState,
                        chatId = chatIdState,
                        showClearMsgDialog = showClearMsgDialogState,
                        showCardDialog = showCardDialogState
                    )) { Content() }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Strangers get the add-friend button. Friends and yourself get the send-message
                // button instead.
                if (!isFriendLocal && !isSelf) {
                    // Label, colour and enabled flag come from the button state. For example,
                    // Rejected(19) shows the remaining 19 hours and disables the button.
                    val (text, btnColor, enabled) = when (val s = addFriendState) {
                        is AddFriendButtonState.CanAdd -> Triple(
                            if (sending) "发送中..." else "申请添加好友",
                            Color(0xFF07C160),
                            !sending
                        )
                        is AddFriendButtonState.AlreadyApplied -> Triple(
                            "已申请添加好友",
                            Color(0xFFCCCCCC),
                            false
                        )
                        is AddFriendButtonState.Rejected -> Triple(
                            "已拒绝，${s.remainingHours}小时后可再次申请",
                            Color(0xFFCCCCCC),
                            false
                        )
                    }
                    Button(
                        onClick = {
                            if (!sending && addFriendState is AddFriendButtonState.CanAdd) {
                                // sending is set before the coroutine starts, so a quick second
                                // tap fails the check above. sendFriendRequest receives the
                                // holders for isFriendLocal, chatId, addFriendState and sending,
                                // so it can update all four.
                                sending = true
                                scope.launch {
                                    sendFriendRequest(
                                        friend, source, context,
                                        isFriendLocalState,
                                        chatIdState,
                                        addFriendStateState,
                                        sendingState
                                    )
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(48.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = btnColor,
                            disabledContainerColor = btnColor
                        )
                    ) {
                        Text(text)
                    }
                } else {
                    Button(
                        onClick = { onSendMessage(friend) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF07C160)
                        )
                    ) {
                        Text("发消息")
                    }
                }

                // The blacklist button is offered only to strangers. It is grey while the user is
                // blacklisted and faint red otherwise.
                if (!isFriendLocal && !isSelf) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = {
                            if (isBlacklist) {
                                // Removing from the blacklist goes straight to removeFromBlacklist. Only
                                // adding to it asks for confirmation first.
                                scope.launch { removeFromBlacklist(friend, context, isBlacklistState) }
                            } else {
                                showBlacklistConfirmDialog = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isBlacklist) Color(0xFFCCCCCC) else Color(0xFFFF3B30).copy(alpha = 0.1f)
                        )
                    ) {
                        // Receives the holder so the label follows the current blacklist state.
                        BlacklistButtonText(blacklistState = isBlacklistState)
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // The dialogs are drawn after the main Surface, and each one is controlled by its own flag.
    // Dismissing a dialog only clears that flag.
    if (showBlacklistConfirmDialog) {
        Dialog(onDismissRequest = { showBlacklistConfirmDialog = false }) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                FriendDetailBlacklistContent(
                    showBlacklistConfirmDialog = showBlacklistConfirmDialogState,
                    scope = scope,
                    friend = friend,
                    context = context,
                    isBlacklist = isBlacklistState
                ).Content()
            }
        }
    }

    // The clear-messages dialog gets the chatId holder, which stays empty until getOrCreateChat
    // succeeds.
    if (showClearMsgDialog) {
        Dialog(onDismissRequest = { showClearMsgDialog = false }) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                ClearMessageContent(
                    onDismiss = { showClearMsgDialog = false },
                    scope = scope,
                    context = context,
                    friend = friend,
                    chatId = chatIdState
                )
            }
        }
    }

    // The card being shared is this profile's user, and a toast confirms success.
    if (showCardDialog) {
        SendCardDialog(
            cardUser = friend,
            scope = scope,
            onDismiss = { showCardDialog = false },
            onSuccess = {
                Toast.makeText(context, "名片发送成功", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Tries four patterns in order and keeps the first that parses. A string ending in Z is read as
 * UTC, and anything else in the device's time zone. parse(String) accepts a matching prefix, so a
 * time with milliseconds is already taken by the second pattern, and its milliseconds are dropped.
 * If no pattern parses, or anything throws, the result is the current time.
 */
private fun parseRequestTime(timeStr: String): Long = try {
    listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'"
    ).firstNotNullOfOrNull { pattern ->
        try {
            SimpleDateFormat(pattern, Locale.getDefault()).apply {
                if (timeStr.endsWith("Z")) timeZone = TimeZone.getTimeZone("UTC")
            }.parse(timeStr)?.time
        } catch (e: Exception) { null }
    } ?: System.currentTimeMillis()
} catch (e: Exception) { System.currentTimeMillis() }

/**
 * A label on the left in grey and its value on the right, spread to both edges.
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF999999),
            fontSize = 14.sp
        )
        Text(
            text = value,
            fontSize = 16.sp
        )
    }
}

/**
 * A full-screen picker that loads the candidates once, narrows them by keyword, tracks up to 9
 * selected friends or groups, and leaves the actual sending to SendCardButtonRow through the
 * shared holders.
 */
@Composable
fun SendCardDialog(
    cardUser: User,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var friendList by remember { mutableStateOf<List<LocalFriend>>(emptyList()) }
    var groupList by remember { mutableStateOf<List<LocalGroupChat>>(emptyList()) }
    // Friends with chat history plus all groups, built once by the loading effect and shown while
    // the keyword is blank.
    var recentList by remember { mutableStateOf<List<CardShareTarget>>(emptyList()) }
    var keyword by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    // These are holders because SendCardButtonRow must change them: it clears the sending state
    // and opens the member-only dialog.
    val isSendingState = remember { mutableStateOf(false) }
    var isSending by isSendingState

    val selectedTargetsState = remember { mutableStateOf<List<CardShareTarget>>(emptyList()) }
    var selectedTargets by selectedTargetsState
    val showMemberOnlyDialogState = remember { mutableStateOf(false) }
    var showMemberOnlyDialog by showMemberOnlyDialogState

    // Runs once, when the dialog enters composition. The local lists are read first so something
    // can show even if the network call fails. In that case groupList stays the local one.
    LaunchedEffect(Unit) {
        isLoading = true

        val repo = LocalMessageRepository.getInstance(context)
        friendList = repo.getAllLocalFriends()

        groupList = repo.getAllLocalGroupChats()

        val groupRemarkResult = UserRepository.listAllGroups()
        if (groupRemarkResult is Result.Success) {
            // Each group from the network is mapped into the local entity, using an empty remark
            // when the server sends none. It is then passed to ensureGroupChatExists before the
            // group list is read again from local storage.
            val groupsFromNetwork = groupRemarkResult.data.map { dto ->
                LocalGroupChat(
                    dto.id,
                    dto.name,
                    dto.avatar,
                    "",
                    "",
                    remark = dto.remark ?: "",
                    memberCount = dto.member_count
                )
            }
            groupsFromNetwork.forEach { group ->
                repo.ensureGroupChatExists(group)
            }
            groupList = repo.getAllLocalGroupChats()
        }

        // Only chats with a non-empty lastTime count as recent. A friend is included when any such
        // chat targets its id.
        val allChats = repo.getAllLocalChats()
        val chatsWithMessages = allChats.filter { it.lastTime.isNotEmpty() }
        val friendIdsWithChat = chatsWithMessages.map { it.targetId }.toSet()
        val friendsWithChat = friendList.filter { friendIdsWithChat.contains(it.id) }
        val recentFriendTargets = friendsWithChat
            .map { friend ->
                val chat = allChats.find { it.targetId == friend.id }
                CardShareTarget(
                    id = friend.id,
                    type = CardShareType.FRIEND,
                    name = friend.remark.ifEmpty { friend.name },
                    avatar = friend.avatar,
                    lastTime = chat?.lastTime ?: ""
                )
            }
            .sortedByDescending { it.lastTime }

        // Every local group is listed, whether or not it has any messages.
        val recentGroupTargets = groupList
            .map { group ->
                CardShareTarget(
                    id = group.groupId,
                    type = CardShareType.GROUP,
                    name = group.remark.ifEmpty { group.groupName },
                    avatar = group.groupAvatar,
                    lastTime = group.lastTime,
                    memberCount = group.memberCount
                )
            }
            .sortedByDescending { it.lastTime }

        // Friends always come before groups. A group with the newest lastTime still appears after
        // the last friend.
        recentList = recentFriendTargets + recentGroupTargets
        isLoading = false
    }

    // Spaces are removed from the keyword. Name and remark are also compared without spaces and
    // ignoring case, so "a b" matches the name "A B". Phone and id are compared as stored,
    // case-sensitive.
    val searchKeyword = keyword.replace(" ", "")
    // A keyword of only spaces becomes empty here, so the recent list is shown again.
    val displayList = if (searchKeyword.isNotBlank()) {
        val localFriendResults = friendList.filter { friend ->
            friend.name.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
            friend.remark.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
            friend.phone.contains(searchKeyword) ||
            friend.id.contains(searchKeyword)
        }.map { friend ->
            CardShareTarget(
                id = friend.id,
                type = CardShareType.FRIEND,
                name = friend.remark.ifEmpty { friend.name },
                avatar = friend.avatar
            )
        }

        val localGroupResults = groupList.filter { group ->
            group.groupName.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
            group.remark.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
            group.groupId.contains(searchKeyword)
        }.map { group ->
            CardShareTarget(
                id = group.groupId,
                type = CardShareType.GROUP,
                name = group.remark.ifEmpty { group.groupName },
                avatar = group.groupAvatar,
                lastTime = "",
                memberCount = group.memberCount
            )
        }

        localFriendResults + localGroupResults
    } else {
        recentList
    }

    // A target is identified by id and type together, so a friend and a group that share an id are
    // separate entries. Removing a selection always works. Adding one when 9 are already selected
    // shows a toast and changes nothing.
    fun toggleSelection(target: CardShareTarget) {
        val isSelected = selectedTargets.any { it.id == target.id && it.type == target.type }
        if (isSelected) {
            selectedTargets = selectedTargets.filter { !(it.id == target.id && it.type == target.type) }
        } else {
            if (selectedTargets.size >= 9) {
                Toast.makeText(context, "单次最多分享9个好友/群", Toast.LENGTH_SHORT).show()
                return
            }
            selectedTargets = selectedTargets + target
        }
    }

    // Uses the same id-and-type match as toggleSelection.
    fun isSelected(target: CardShareTarget): Boolean {
        return selectedTargets.any { it.id == target.id && it.type == target.type }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                CardShareHeader(onDismiss = onDismiss)
            }

            Spacer(modifier = Modifier.height(12.dp))

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF5F5F5)
            ) {
                SearchField(query = keyword, onQueryChange = { keyword = it })
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 点击列表区域时收起键盘
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { keyboardController?.hide() }
            ) {
                // A spinner is shown until the loading effect finishes. After that, an empty list
                // shows a message chosen by whether anything has been typed.
                if (isLoading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF07C160))
                    }
                } else if (displayList.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        // Checks the raw keyword, so spaces-only input with no results shows the
                        // not-found text rather than the no-chats text.
                        Text(if (keyword.isEmpty()) "暂无聊天" else "未找到相关结果", color = Color(0xFF999999), fontSize = 14.sp)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The key combines type and id, so a friend and a group with the same id
                        // remain separate items.
                        items(
                            items = displayList,
                            key = { "${it.type}_${it.id}" }
                        ) { target ->
                            CardShareContactItem(
                                name = target.name,
                                avatar = target.avatar,
                                isGroup = target.type == CardShareType.GROUP,
                                memberCount = target.memberCount,
                                isChecked = isSelected(target),
                                onClick = {
                                    keyboardController?.hide()
                                    toggleSelection(target)
                                }
                            )
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // totalCount is the selection size at this composition. The holders let the row
                // read and change the selection, the sending flag and the member-only dialog flag.
                SendCardButtonRow(
                    totalCount = selectedTargets.size,
                    selectedTargets = selectedTargetsState,
                    sending = isSendingState,
                    scope = scope,
                    cardUser = cardUser,
                    onSuccess = onSuccess,
                    context = context,
                    onDismiss = onDismiss,
                    showMemberDialog = showMemberOnlyDialogState
                )
            }
        }
    }

    // Confirming closes both this dialog and the whole picker through onDismiss. Dismissing closes
    // only this dialog.
    if (showMemberOnlyDialog) {
        MemberRequiredDialog(
            onDismiss = { showMemberOnlyDialog = false },
            onConfirm = {
                showMemberOnlyDialog = false
                onDismiss()
            }
        )
    }
}

/**
 * One selectable row, 60dp high, with a checkbox, avatar and name, followed by a thin divider.
 */
@Composable
fun CardShareContactItem(
    name: String,
    avatar: String,
    isGroup: Boolean = false,
    memberCount: Int = 0,
    isChecked: Boolean = false,
    onClick: () -> Unit
) {
    Column {
        // The whole row is the click target, so a tap anywhere toggles the selection.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 16.dp)
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null, so the checkbox only shows the state, and taps are handled
            // by the row.
            Checkbox(
                checked = isChecked,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFF07C160),
                    uncheckedColor = Color(0xFFCCCCCC)
                )
            )

            // The padding on an empty Spacer acts as an 8dp gap between the checkbox and the
            // avatar.
            Spacer(modifier = Modifier.padding(start = 8.dp))

            NetworkAvatar(avatarUrl = avatar, name = name, size = 44)

            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = name,
                        color = Color.Black,
                        fontSize = 16.sp
                    )
                    // The badge image marks groups next to the name.
                    if (isGroup) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_group_badge),
                            contentDescription = "群聊",
                            modifier = Modifier
                                .height(16.dp)
                                .padding(start = 4.dp)
                        )
                    }
                }
                // The member count appears only for groups with a positive count. Friends use the
                // default 0, so they never show one.
                if (isGroup && memberCount > 0) {
                    Text(
                        text = "(${memberCount}人)",
                        modifier = Modifier.padding(start = 8.dp),
                        color = Color(0xFF999999),
                        fontSize = 13.sp
                    )
                }
            }
        }

        // The divider is inset 16dp on both sides to line up with the row content.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
    }
}
