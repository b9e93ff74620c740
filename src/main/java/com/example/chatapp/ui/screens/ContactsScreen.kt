/*
 * Renders the contacts tab as a Compose screen that first shows friends from the local cache and
 * then lets loadContactsAndRequests refresh friends, requests, invitations and the group count
 * through callbacks that write into this screen's state. The friend list is always stored in
 * sortFriends order, and the online-status listener from MessagePollingService keeps it re-sorted
 * as statuses change. Unread pending friend requests, group invitations and group join requests
 * are summed into a badge count for the add-friend row. A non-blank search hides the two entry
 * cards and filters the friend list. Tapping empty space or scrolling either list hides the soft
 * keyboard.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.coroutineScope

// 联系人页面UI

@Composable
fun ContactsScreen(
    modifier: Modifier = Modifier,
    onContactClick: (User) -> Unit = {},
    onGroupClick: () -> Unit = {},
    onAddFriend: () -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered so the repository lookup runs once per composition entry rather than on every
    // recomposition.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }
    var searchQuery by remember { mutableStateOf("") }
    // The controller can be null, which is why every hide call below uses a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // 好友列表
    var friendsList by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    // 好友申请列表（包含已读状态）
    var friendRequestList by remember { mutableStateOf<List<FriendRequestDTO>>(emptyList()) }
    // 群邀请列表
    var groupInviteList by remember { mutableStateOf<List<GroupInvitationDTO>>(emptyList()) }
    // 群申请列表
    var groupApplyList by remember { mutableStateOf<List<GroupJoinRequestDTO>>(emptyList()) }
    // 群数量
    var groupCount by remember { mutableStateOf(0) }
    // 加载状态：true=正在加载，false=加载完成
    var isLoading by remember { mutableStateOf(true) }

    // 注册在线状态监听器：轮询更新好友在线状态时，实时刷新UI
    DisposableEffect(Unit) {
        // Reading friendsList inside the lambda goes through the state delegate, so each callback
        // maps the current list rather than the one captured at registration. Re-sorting matters
        // because status decides order: with [A offline, B offline], B turning "在线" yields [B, A].
        MessagePollingService.setOnlineStatusListener { userId, status ->
            friendsList = friendsList.map { friend ->
                if (friend.id == userId) friend.copy(status = status) else friend
            }.let { sortFriends(it) }
        }
        // Because the effect is keyed on Unit, the listener is set once when the screen enters
        // composition and cleared with null when it leaves.
        onDispose {
            MessagePollingService.setOnlineStatusListener(null)
        }
    }

    // 第一步：先从本地读取缓存数据，立即显示（优先展示）
    LaunchedEffect(Unit) {
        // Cache read and network refresh run as two separate effects, so the cached list can
        // appear before the network finishes.
        val localFriends = localRepo.getAllLocalFriends()
        if (localFriends.isNotEmpty()) {
            friendsList = sortFriends(localFriends.map { lf ->
                FriendDTO(
                    id = lf.id,
                    name = lf.name,
                    avatar = lf.avatar,
                    status = lf.status,
                    phone = lf.phone,
                    remark = lf.remark
                )
            })
            // Loading is cleared only when the cache had friends; with an empty cache the spinner
            // stays until onLoadingDone runs from the network load.
            isLoading = false
        }
        // 同时刷新群组数量
        groupCount = localRepo.getAllLocalGroups().size
    }

    // 第二步：后台拉取最新数据，更新列表
    LaunchedEffect(Unit) {
        // coroutineScope makes this effect end only after any coroutine started in that scope
        // completes, and all of it is cancelled with the effect.
        coroutineScope {
            // friendsList is passed as its value at this moment, which may still be the empty
            // initial list if the cache read above has not finished yet.
            loadContactsAndRequests(
                localRepo = localRepo,
                friendsList = friendsList,
                onFriendsUpdated = { friendsList = it },
                onFriendRequestsLoaded = { friendRequestList = it },
                onGroupInvitationsLoaded = { groupInviteList = it },
                onGroupJoinRequestsLoaded = { groupApplyList = it },
                onGroupCountUpdated = { groupCount = it },
                onLoadingDone = { isLoading = false }
            )
        }
    }

    // 申请相关未读总数
    val applyCount = friendRequestList.count { !it.is_read && it.status == "pending" }
        .let { count -> groupInviteList.count { !it.is_read && it.status == "pending" } + count }
        .let { count -> groupApplyList.count { !it.is_read && it.status == "pending" } + count }

    // 点击联系页面空白区域：关闭键盘
    val interactionSource = remember { MutableInteractionSource() }

    // indication = null with a private interaction source gives the background tap no ripple; the
    // cards' own clickable modifiers take their taps first.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { keyboardController?.hide() },
        color = Color(0xFFF5F5F5)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 搜索框（固定在顶部）
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // The search field sits outside the loading branch, so it stays usable while the
                // spinner shows.
                SearchField(query = searchQuery, onQueryChange = { searchQuery = it })
            }

            // The spinner replaces everything below the search field, including the add-friend and
            // group cards.
            if (isLoading) {
                // 加载中：显示居中的圆形进度条
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else {
                // isBlank means a query of only spaces is treated as no search and shows the full
                // layout.
                if (searchQuery.isBlank()) {
                    // ===== 未搜索："+添加朋友"、"群列表"固定 =====
                    // "+添加朋友"卡片
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onAddFriend() },
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        AddFriendRow(applyCount = applyCount)
                    }

                    // 群列表入口卡片
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickable { onGroupClick() },
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        GroupRow(groupCount = groupCount)
                    }

                    // 可滚动的好友列表（滑动时收起键盘）
                    val listState = rememberLazyListState()
                    // This list state is remembered inside the branch, so switching to search and
                    // back drops it and the friend list reopens at the top.
                    LaunchedEffect(listState) {
                        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                            if (scrolling) keyboardController?.hide()
                        }
                    }
                    // The header count uses the full friend list, not any filtered view.
                    if (friendsList.isNotEmpty()) {
                        Text(
                            text = "我的好友 (${friendsList.size})",
                            modifier = Modifier.fillMaxWidth().padding(12.dp).background(Color(0xFFF5F5F5)),
                            color = Color(0xFF666666),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // weight(1f) gives the list the height left after the cards and header; the
                    // 80dp bottom padding lets the last row scroll clear of the screen's lower
                    // edge.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 80.dp),
                    ) {
                        // The empty hint is a list item, so it scrolls with the list and shares
                        // its padding.
                        if (friendsList.isEmpty()) {
                            item { EmptyFriendsHint() }
                        } else {
                            items(friendsList) { friend ->
                                ContactItem(contact = friend.toDomain(), onClick = onContactClick)
                            }
                        }
                    }
                } else {
                    // ===== 正在搜索：只展示搜索框 + 匹配的好友列表（"+添加朋友"和"群列表"隐藏） =====
                    val keyword = searchQuery.replace(" ", "")
                    // Spaces are removed from the query and the name, so "138 0013" matches a phone
                    // containing "1380013" and a name with spaces matches a query typed with them.
                    // The match is case-sensitive.
                    val matchedFriends = friendsList.filter { friend ->
                        friend.name.replace(" ", "").contains(keyword) ||
                        friend.id.contains(keyword) ||
                        friend.phone.contains(keyword)
                    }
                    // A separate state and keyboard-hiding collector for the search list, since
                    // the unsearched branch's state leaves composition here.
                    val listState = rememberLazyListState()
                    LaunchedEffect(listState) {
                        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                            if (scrolling) keyboardController?.hide()
                        }
                    }
                    LazyColumn(
                        modifier = Modifier.weight(1f).padding(top = 8.dp),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 80.dp),
                    ) {
                        // matchedFriends is recomputed from friendsList on every recomposition, so
                        // status updates and network refreshes show up in results without
                        // re-typing.
                        if (matchedFriends.isEmpty()) {
                            item { EmptyMatchHint() }
                        } else {
                            items(matchedFriends) { friend ->
                                ContactItem(contact = friend.toDomain(), onClick = onContactClick)
                            }
                        }
                    }
                } // if-else 结束
            } // else 结束
        }
    }
}
// FriendDTO → User 转换，用于好友列表展示
private fun FriendDTO.toDomain(): User = User(
    id = id,
    name = name,
    avatar = avatar,
    status = status,
    signature = signature,
    age = age,
    gender = gender,
    phone = phone,
    region = region
)
// 好友列表排序：在线优先 → 名称按 Collator(Locale.CHINA) 升序
internal fun sortFriends(friends: List<FriendDTO>): List<FriendDTO> {
    // A collator is created on each call; names are compared with its rules for Locale.CHINA
    // instead of raw character codes.
    val collator = java.text.Collator.getInstance(java.util.Locale.CHINA)
    return friends.sortedWith(
        compareBy<FriendDTO> { if (it.status == "在线") 0 else 1 }
            .thenComparator { a, b -> collator.compare(a.name, b.name) }
    )
}

/**
 * Both lists above call this without keyword, so the empty default is what ContactItemContent
 * receives.
 */
@Composable
fun ContactItem(contact: User, keyword: String = "", onClick: (User) -> Unit = {}) {
    // The whole card is the tap target and hands the same User it displays back to the caller.
    Card(modifier = Modifier.fillMaxWidth().clickable { onClick(contact) }, colors = CardDefaults.cardColors(containerColor = Color.White)) { ContactItemContent(contact, keyword) }
}
