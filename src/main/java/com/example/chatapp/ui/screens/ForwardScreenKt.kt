/*
 * Builds the screen for forwarding stored messages to friends or group chats. A one-time load
 * effect reads friends, groups and chats from the local repository, merges in the server's group
 * list, builds a recent-contact list and keeps only the forwardable messages. The search text then
 * picks either that recent list or name and id matches, rendered as selectable rows whose choices
 * go into a shared state list. The bottom bar receives the selection, the messages, the coroutine
 * scope and two mutable state holders, so it can flip the sending flag and open the
 * member-required dialog that this screen renders.
 */
package com.example.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.example.chatapp.R
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.CircularCheckBox
import com.example.chatapp.ui.components.MemberRequiredDialog
import com.example.chatapp.ui.components.NetworkAvatar

@Composable
fun ForwardScreen(
    messageIds: List<String>,
    enabled: Boolean,
    onBack: () -> Unit,
    onForwardSuccess: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 数据加载
    var localFriendsList by remember { mutableStateOf<List<LocalFriend>>(emptyList()) }
    var allGroupChats by remember { mutableStateOf<List<LocalGroupChat>>(emptyList()) }
    var recentContacts by remember { mutableStateOf<List<ForwardTarget>>(emptyList()) }
    
    // 消息列表
    val validMessages = remember { mutableStateListOf<LocalMessage>() }
    
    // UI 状态
    var searchQuery by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    // The holder object is kept alongside the delegated var so the same state can be passed to
    // ForwardHeaderContent, which can then write it while this screen reads it through
    // isForwarding.
    val isForwardingState = remember { mutableStateOf(false) }
    var isForwarding by isForwardingState
    // Like isForwardingState, the holder is passed down so the bottom bar can raise the dialog;
    // the only other writer shown is the dialog's dismiss handler.
    val showMemberRequiredDialogState = remember { mutableStateOf(false) }
    var showMemberRequiredDialog by showMemberRequiredDialogState
    
    // 选择目标
    val selectedTargets = remember { mutableStateListOf<ForwardTarget>() }
    
    // 过滤掉的消息数
    var filteredCount by remember { mutableStateOf(0) }
    
    // Keyed on Unit, so it runs once while this composable stays in composition; a new messageIds
    // list passed later does not trigger a reload.
    LaunchedEffect(Unit) {
        isLoading = true
        val repo = LocalMessageRepository.getInstance(context)
        
        // 加载所有本地好友
        localFriendsList = repo.getAllLocalFriends()
        
        // 加载所有群聊
        allGroupChats = repo.getAllLocalGroupChats()
        
        // 拉取服务器群聊列表
        val result = UserRepository.listAllGroups()
        // On any non-success result the local group list loaded just above is kept as it is, so
        // the screen still works offline with cached groups.
        if (result is Result.Success) {
            val groupEntities = result.data.map { dto ->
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
            // Each server group is handed to ensureGroupChatExists, and the list is then read back
            // from the repository rather than taken from groupEntities, so the UI shows the stored
            // rows.
            groupEntities.forEach { repo.ensureGroupChatExists(it) }
            allGroupChats = repo.getAllLocalGroupChats()
        }
        
        // 加载最近聊天记录
        val allChats = repo.getAllLocalChats()
        // Only chats with a non-empty lastTime count as recent; a friend whose chat has an empty
        // lastTime stays out of the default list but can still be found by search.
        val recentTargetIds = allChats.filter { it.lastTime.isNotEmpty() }.map { it.targetId }.toSet()
        
        val recentFriends = localFriendsList
            .filter { recentTargetIds.contains(it.id) }
            .map {
                // Takes the first chat whose targetId matches; if there is none, lastTime falls
                // back to an empty string.
                val chat = allChats.find { c -> c.targetId == it.id }
                ForwardTarget(
                    id = it.id,
                    type = ForwardTargetType.FRIEND,
                    name = it.remark.ifEmpty { it.name },
                    avatar = it.avatar,
                    remark = it.remark,
                    lastTime = chat?.lastTime ?: ""
                )
            }.sortedByDescending { it.lastTime }
        
        // Unlike friends, every group is listed here whether or not it has a chat, ordered by its
        // own lastTime compared as plain strings.
        val recentGroups = allGroupChats
            .map {
                ForwardTarget(
                    id = it.groupId,
                    type = ForwardTargetType.GROUP,
                    name = it.remark.ifEmpty { it.groupName },
                    avatar = it.groupAvatar,
                    remark = it.remark,
                    memberCount = it.memberCount,
                    lastTime = it.lastTime
                )
            }.sortedByDescending { it.lastTime }
        
        // Friends always come before groups, because the two sorted lists are joined rather than
        // sorted together.
        recentContacts = recentFriends + recentGroups
        
        // 加载原始消息
        messageIds.forEach { id ->
            val msg = repo.getMessageById(id)
            // Ids with no stored message are skipped silently and are not counted in
            // filteredCount; the remaining messages keep the order of messageIds.
            if (msg != null) {
                validMessages.add(msg)
            }
        }
        
        // 过滤不可转发的消息类型
        val unsupportedTypes = setOf("voice")
        // The same predicate appears in the removeAll below, and the two must stay identical or
        // the notice will show the wrong number. Example: five ids, one not found, one voice and
        // one recalled leave two messages, and filteredCount is 2.
        val filtered = validMessages.filter { it.type in unsupportedTypes || it.isBurnAfterRead || it.isDeleted || it.isRecalled }
        filteredCount = filtered.size
        validMessages.removeAll { it.type in unsupportedTypes || it.isBurnAfterRead || it.isDeleted || it.isRecalled }
        
        // Cleared last, so the spinner stays up until the contacts and messages are both ready.
        isLoading = false
    }
    
    // 搜索过滤
    val displayedContacts = remember(searchQuery, recentContacts, localFriendsList, allGroupChats) {
        val q = searchQuery.replace(" ", "")
        // A query made only of whitespace counts as empty and brings back the recent list.
        if (q.isBlank()) {
            recentContacts
        } else {
            val friendResults = localFriendsList
                .filter { f -> 
                    f.name.replace(" ", "").contains(q, true) || f.remark.replace(" ", "").contains(q, true) || f.phone.contains(q) || f.id.contains(q)
                }
                .map {
                    // Search results carry no lastTime and are not sorted; they follow the order
                    // of the friend list.
                    ForwardTarget(
                        id = it.id,
                        type = ForwardTargetType.FRIEND,
                        name = it.remark.ifEmpty { it.name },
                        avatar = it.avatar,
                        remark = it.remark
                    )
                }
            val groupResults = allGroupChats
                .filter { g -> 
                    g.groupName.replace(" ", "").contains(q, true) || g.remark.replace(" ", "").contains(q, true) || g.groupId.contains(q)
                }
                .map {
                    // Groups are searched across all groups, including ones with no chat, and are
                    // shown after the friend matches.
                    ForwardTarget(
                        id = it.groupId,
                        type = ForwardTargetType.GROUP,
                        name = it.remark.ifEmpty { it.groupName },
                        avatar = it.groupAvatar,
                        remark = it.remark,
                        lastTime = "",
                        memberCount = it.memberCount
                    )
                }
            friendResults + groupResults
        }
    }
    
    Surface(modifier = Modifier.fillMaxSize(), color = androidx.compose.ui.graphics.Color.White) {
        Column(modifier = Modifier.fillMaxSize()) {
            // TopBar
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                ForwardTopBar(onBack = onBack)
            }
            
            // 过滤提示
            if (filteredCount > 0) {
                // The message names voice, burn-after-read and recalled messages; deleted messages
                // are also removed by the filter and counted here.
                Text(
                    text = "已过滤 $filteredCount 条不支持的消息（语音、阅后即焚、撤回）",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                    color = Color(0xFFFF9800)
                )
            }
            
            // The empty notice waits until loading has finished; during loading the else branch
            // runs and shows the spinner inside the list area.
            if (validMessages.isEmpty() && !isLoading) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("没有可转发的消息", fontSize = 14.sp, color = Color(0xFF999999))
                }
            } else {
                // 已选消息预览
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    SelectedChips(messages = validMessages)
                }
            
            Spacer(Modifier.height(8.dp))
            
                // 搜索框
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    SearchField(query = searchQuery, onQueryChange = { searchQuery = it })
                }
            
            Spacer(Modifier.height(8.dp))
            
                // 联系人列表，点击空白处收起键盘
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { keyboardController?.hide() },
                    contentAlignment = Alignment.TopStart
                ) {
                    if (isLoading) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = androidx.compose.ui.graphics.Color(0xFF07C160)
                            )
                        }
                    } else if (displayedContacts.isEmpty()) {
                        // The text depends on searchQuery: it tells "no results" for a search
                        // apart from "no recent contacts" when the query is blank.
                        Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                            Text(
                                if (searchQuery.isNotBlank()) "未找到相关结果" else "暂无最近联系人",
                                fontSize = 14.sp,
                                color = Color(0xFF999999)
                            )
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The two headers test the raw searchQuery, which matches
                            // displayedContacts because a blank query also gives a blank q.
                            if (searchQuery.isBlank()) {
                                item { Text("最近聊天", modifier = Modifier.height(32.dp).padding(start = 16.dp, top = 8.dp), fontSize = 14.sp, color = Color(0xFF8E8E93)) }
                            }
                            if (searchQuery.isNotBlank()) {
                                item { Text("搜索结果", modifier = Modifier.height(32.dp).padding(start = 16.dp, top = 8.dp), fontSize = 14.sp, color = Color(0xFF8E8E93)) }
                            }
                            // The key joins type and id, so a friend and a group that share an id
                            // still get distinct keys; a LazyColumn fails on duplicate keys.
                            items(displayedContacts.size, key = { "${displayedContacts[it].type}_${displayedContacts[it].id}" }) { index ->
                                val contact = displayedContacts[index]
                                ForwardContactItem(
                                    name = contact.name,
                                    avatar = contact.avatar,
                                    isGroup = contact.type == ForwardTargetType.GROUP,
                                    memberCount = contact.memberCount,
                                    isSelected = selectedTargets.isSelected(contact),
                                    onClick = {
                                        keyboardController?.hide()
                                        selectedTargets.toggle(contact, context)
                                    }
                                )
                            }
                        }
                    }
                }
            }
            
            // 底部操作栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // ForwardHeaderContent returns a composable lambda that is called at once; it gets
                // the live selection and message lists plus the two state holders rather than
                // plain values.
                ForwardHeaderContent(
                    totalCount = selectedTargets.size,
                    selectedTargets = selectedTargets,
                    validMessages = validMessages,
                    sending = isForwardingState,
                    scope = scope,
                    context = context,
                    onForwardSuccess = onForwardSuccess,
                    onBack = onBack,
                    showMemberDialog = showMemberRequiredDialogState
                )()
            }
        }
    }
    
    // 群成员必需提示
    if (showMemberRequiredDialog) {
        // Drawn outside the main Surface so it appears on top of the whole screen; dismissing it
        // only clears the flag.
        MemberRequiredDialog(onDismiss = { showMemberRequiredDialog = false })
    }
}

// ═════════════════════════════════════════════════════════════════════════
// 转发联系人列表项
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun ForwardContactItem(
    name: String,
    avatar: String,
    isGroup: Boolean = false,
    memberCount: Int = 0,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    // One list row: a 60dp clickable line with a checkbox, avatar, name, optional group badge and
    // member count, then a thin divider.
    Column(modifier = Modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp).clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox gets no click handler of its own; its checked state changes only
            // through the row's onClick.
            CircularCheckBox(checked = isSelected, size = 20.dp)
            // Padding on an empty Spacer gives it 12dp of width, which separates the checkbox from
            // the avatar.
            Spacer(Modifier.padding(start = 12.dp))
            NetworkAvatar(avatarUrl = avatar, name = name, size = 44)
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the remaining width and is cut to one line with an ellipsis,
                    // so the badge next to it stays visible.
                    Text(name, fontSize = 16.sp, color = androidx.compose.ui.graphics.Color.Black, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (isGroup) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_group_badge),
                            contentDescription = "群聊",
                            modifier = Modifier.height(16.dp).padding(start = 4.dp)
                        )
                    }
                }
            }
            // The count is hidden for groups with memberCount 0, such as cached groups whose count
            // was never filled in.
            if (isGroup && memberCount > 0) {
                Text("(${memberCount}人)", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(start = 8.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = Color(0xFFF0F0F0))
    }
}

// ═════════════════════════════════════════════════════════════════════════
// 辅助函数
// ═════════════════════════════════════════════════════════════════════════

private fun MutableList<ForwardTarget>.toggle(target: ForwardTarget, context: android.content.Context) {
    // Adds or removes a target, matching it by id and type. Removal uses removeAll, so any
    // duplicates of the target are cleared together.
    if (any { it.id == target.id && it.type == target.type }) {
        removeAll { it.id == target.id && it.type == target.type }
    } else {
        // The limit counts conversations, not messages. Example: with nine targets selected,
        // tapping a tenth shows the toast and adds nothing, while tapping one that is already
        // selected still removes it.
        val maxForward = 9
        if (size >= maxForward) {
            Toast.makeText(context, "单次最多转发${maxForward}个会话", Toast.LENGTH_SHORT).show()
        } else {
            add(target)
        }
    }
}

/**
 * A linear scan with the same id-and-type rule as toggle, so the checked state and toggling always
 * agree.
 */
private fun List<ForwardTarget>.isSelected(target: ForwardTarget): Boolean {
    return any { it.id == target.id && it.type == target.type }
}
