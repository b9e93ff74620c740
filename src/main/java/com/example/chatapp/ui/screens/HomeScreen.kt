/*
 * Renders the Messages tab: a title bar with an add-menu popup above a single conversation list. A
 * LaunchedEffect keyed on refreshKey loops every 3000 ms, reading friends, chats and group chats
 * from LocalMessageRepository. It maps them to Chat and GroupChatConversation, wraps both in
 * ConversationItem, sorts the result into the conversations state, and reports the two unsorted
 * lists through onListsChanged. A second effect keyed on homeScrollKey scrolls the shared
 * LazyListState back to the first row. ConversationRow only formats the values it is given and
 * forwards the click.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.example.chatapp.R
import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.NetworkAvatar
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.delay

/**
 * 消息首页：私聊与群聊合并成一个按最后消息时间倒序的会话列表。
 * 数据取自本地库（与 ChatApp 的 3 秒轮询同源），每次加载后通过 onListsChanged 回写给 ChatApp。
 */
@Composable
fun HomeScreen(
    refreshKey: Int,
    homeScrollKey: Int,
    onChatClick: (Chat) -> Unit,
    onGroupChatClick: (GroupChatConversation) -> Unit,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onNavigateToNearbyPeople: () -> Unit,
    onListsChanged: (List<Chat>, List<GroupChatConversation>) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one repository reference for this composition, instead of calling getInstance
    // on every recomposition.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }
    val listState = rememberLazyListState()
    val showMenu = remember { mutableStateOf(false) }
    // Holds the merged, sorted list. Replacing it redraws the list, and it also gates both the
    // empty placeholder and the scroll-to-top effect.
    var conversations by remember { mutableStateOf<List<ConversationItem>>(emptyList()) }

    // 进入、返回首页（refreshKey 变化）时重新加载，之后与 ChatApp 一样每 3 秒从本地库刷新
    LaunchedEffect(refreshKey) {
        // The loop ends only when the effect is cancelled: when refreshKey changes, which starts a
        // fresh loop, or when HomeScreen leaves composition. The delay at the bottom is where a
        // waiting loop is cancelled.
        while (true) {
            // 好友备注优先于会话里存的对方昵称
            val remarks = loadLocalFriends(localRepo).filter { it.remark.isNotEmpty() }.associate { it.id to it.remark }
            // Only friends with a non-empty remark enter the map. E.g. remarks = {u1 → 老王}: a chat
            // with targetId u1 shows 老王, while one with targetId u2 and an empty targetName shows
            // 未命名.
            val chats = loadLocalChats(localRepo).map { c ->
                Chat(
                    id = c.chatId,
                    user = User(id = c.targetId, name = remarks[c.targetId] ?: c.targetName.ifEmpty { "未命名" }, avatar = c.targetAvatar),
                    lastMessage = c.lastMessage,
                    lastTime = c.lastTime,
                    unreadCount = c.unreadCount,
                    isMuted = c.isMuted
                )
            }
            // ownerId is filled with an empty string here; remark is copied so the group row can
            // prefer it over the group name.
            val groups = loadLocalGroupChats(localRepo).map { g ->
                GroupChatConversation(
                    groupChat = GroupChat(id = g.groupId, name = g.groupName, ownerId = "", memberCount = g.memberCount, avatar = g.groupAvatar, remark = g.remark),
                    lastMessage = g.lastMessage,
                    lastTime = g.lastTime,
                    unreadCount = g.unreadCount,
                    isMuted = g.isMuted
                )
            }
            // lastTime 以文本保存（yyyy-MM-dd HH:mm:ss），按字符串倒序即按时间倒序
            conversations = (chats.map { ConversationItem.PrivateChat(it) } + groups.map { ConversationItem.GroupChat(it) })
                .sortedByDescending { if (it is ConversationItem.PrivateChat) it.chat.lastTime else (it as ConversationItem.GroupChat).groupConvo.lastTime }
            // Reports the unsorted chat and group lists on every pass, even when nothing has
            // changed since the previous one.
            onListsChanged(chats, groups)
            delay(3000)
        }
    }

    // 再次点击底部“消息”时回到顶部
    LaunchedEffect(homeScrollKey) {
        // homeScrollKey > 0 skips the initial key of 0, and the emptiness check keeps the effect
        // from scrolling a list that is not displayed. The effect reruns each time the key
        // changes.
        if (homeScrollKey > 0 && conversations.isNotEmpty()) listState.animateScrollToItem(0)
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("消息", modifier = Modifier.align(Alignment.Center), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                // Tapping the icon toggles the menu, so a second tap closes it just as a tap
                // outside does through onDismissRequest.
                Icon(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = "更多功能",
                    modifier = Modifier.size(24.dp).clickable { showMenu.value = !showMenu.value },
                    tint = Color.Unspecified
                )
                if (showMenu.value) {
                    // IntOffset is in pixels, so the popup sits 80 px below its top-end anchor
                    // whatever the screen density.
                    Popup(
                        alignment = Alignment.TopEnd,
                        offset = IntOffset(0, 80),
                        onDismissRequest = { showMenu.value = false }
                    ) {
                        ActionMenuContent(onAddFriend, onCreateGroup, onNavigateToNearbyPeople, showMenu)
                    }
                }
            }
        }
        // The placeholder shows until the first load assigns a non-empty list, and again whenever
        // both local lists are empty.
        if (conversations.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无会话", color = Color(0xFF999999), fontSize = 14.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White), state = listState) {
                // Each entry becomes one ConversationRow; group rows show the group remark when it
                // is set, otherwise the group name.
                items(conversations) { item ->
                    when (item) {
                        is ConversationItem.PrivateChat -> ConversationRow(
                            name = item.chat.user.name, avatar = item.chat.user.avatar,
                            lastMessage = item.chat.lastMessage, lastTime = item.chat.lastTime,
                            unreadCount = item.chat.unreadCount, onClick = { onChatClick(item.chat) }
                        )
                        is ConversationItem.GroupChat -> ConversationRow(
                            name = item.groupConvo.groupChat.remark.ifEmpty { item.groupConvo.groupChat.name },
                            avatar = item.groupConvo.groupChat.avatar,
                            lastMessage = item.groupConvo.lastMessage, lastTime = item.groupConvo.lastTime,
                            unreadCount = item.groupConvo.unreadCount, onClick = { onGroupChatClick(item.groupConvo) }
                        )
                    }
                    // The 76dp start inset equals 16dp row padding + 48dp avatar + 12dp text
                    // padding, so the divider begins under the text column.
                    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = Color(0xFFEEEEEE))
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(
    name: String,
    avatar: String,
    lastMessage: String,
    lastTime: String,
    unreadCount: Int,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            NetworkAvatar(avatarUrl = avatar, name = name, size = 48)
            // The badge appears only for a positive count, and its text is capped: 7 → "7", 150 →
            // "99+".
            if (unreadCount > 0) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).size(18.dp).background(Color(0xFFFA5151), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (unreadCount > 99) "99+" else unreadCount.toString(), color = Color.White, fontSize = 10.sp)
                }
            }
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name the leftover width and ellipsizes it, so the time text
                // on the right is never squeezed.
                Text(name, modifier = Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // lastTime arrives as the stored text timestamp; TimeFormat.formatConversationTime
                // turns it into the shown label.
                Text(TimeFormat.formatConversationTime(lastTime), color = Color(0xFFB2B2B2), fontSize = 12.sp)
            }
            Text(
                lastMessage, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF999999),
                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
