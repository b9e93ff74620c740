/*
 * Builds a full-screen picker for sharing a post to friends and group chats. A one-time effect
 * loads local friends and groups, copies the server's group list into the local store, then builds
 * a "recent" list. On every recomposition the contact list is derived from the search text:
 * matches when a query is present, the recent list otherwise. Rows flip entries in a shared
 * selection list, keyed by id plus type and capped at nine. That list, the sending flag and the
 * member-dialog flag are handed as state holders to the bottom action row. The member dialog is
 * drawn whenever its flag turns true.
 */
package com.example.chatapp.ui.components

import android.content.Context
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 分享动态弹窗
 * @param postId 分享的动态ID
 * @param postContent 动态内容摘要
 * @param postAuthorAvatar 动态作者头像
 * @param scope 协程作用域
 * @param onDismiss 关闭弹窗的回调
 * @param onShareSuccess 分享成功的回调
 */
@Composable
fun ShareDialog(
    postId: String,
    postContent: String,
    postAuthorAvatar: String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onShareSuccess: () -> Unit
) {
    // Used both to open the local repository and to show the selection-limit toast in
    // toggleSelection.
    val context = LocalContext.current
    // May be null when no software keyboard controller is available, hence the safe call where the
    // keyboard is hidden.
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 状态：从本地数据库加载好友和群聊
    val friendList = remember { mutableStateOf<List<LocalFriend>>(emptyList()) }
    // Replaced a second time after server groups are merged, so the list can change once while
    // loading.
    val groupList = remember { mutableStateOf<List<LocalGroupChat>>(emptyList()) }
    // 最近联系列表
    val recentItems = remember { mutableStateOf<List<PostShareTarget>>(emptyList()) }
    // Passed as a state holder to the search field, so each edit there recomposes this function
    // and refilters the contacts.
    val searchQuery = remember { mutableStateOf("") }
    // Starts true, so the spinner shows on the first frame before the effect runs.
    val isLoading = remember { mutableStateOf(true) }
    // Identity in this list is id plus type, so a friend and a group with equal ids count as
    // different targets.
    val selectedTargets = remember { mutableStateOf<List<PostShareTarget>>(emptyList()) }
    // Not read here, only handed to the action row.
    val sending = remember { mutableStateOf(false) }
    // Set to false when the member dialog is dismissed below.
    val showMemberDialog = remember { mutableStateOf(false) }

    // 加载好友和群聊（本地数据库 + 服务器群聊列表）
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once while this dialog stays in composition, so the data is
        // not reloaded when the query or selection changes.
        isLoading.value = true
        // All reads and writes below go through this one repository instance.
        val repo = LocalMessageRepository.getInstance(context)
        
        // 从本地数据库获取所有好友和群聊
        friendList.value = repo.getAllLocalFriends()
        // Local data is assigned before the network call, so friends and groups are still
        // available if the server request fails.
        groupList.value = repo.getAllLocalGroupChats()
        
        // 从服务器获取所有群聊列表
        val allGroupsResult = UserRepository.listAllGroups()
        // Any non-Success result leaves the local group list as loaded and shows no error.
        if (allGroupsResult is Result.Success) {
            // Every server group is written to the local store with empty lastMessage and
            // lastTime, and a null remark becomes an empty string.
            val serverGroups = allGroupsResult.data
            // 将服务器群聊信息转换为 LocalGroupChat
            val localGroupChats = serverGroups.map { dto ->
                LocalGroupChat(
                    groupId = dto.id,
                    groupName = dto.name,
                    groupAvatar = dto.avatar,
                    lastMessage = "",
                    lastTime = "",
                    remark = dto.remark ?: "",
                    memberCount = dto.member_count
                )
            }
            // 确保所有群聊都已添加到本地数据库
            localGroupChats.forEach { localGroup ->
                repo.ensureGroupChatExists(localGroup)
            }
            // 重新加载本地群聊列表
            groupList.value = repo.getAllLocalGroupChats()
        }

        // 加载最近联系的好友（有聊天记录且lastTime非空）和群聊
        val localChats = repo.getAllLocalChats()
        // Filters all local chat entries, friends and groups alike, and drops those whose lastTime
        // is empty, e.g. a chat created but never messaged.
        val recentGroupChats = localChats.filter { it.lastTime.isNotEmpty() }
        // A set gives constant-time membership checks in the friend filter below.
        val recentTargetIds = recentGroupChats.map { it.targetId }.toSet()
        
        // A friend is kept only if some chat entry with a non-empty lastTime has its id. The shown
        // name is the remark unless it is null or empty, e.g. remark "" with name "Li" shows "Li".
        val recentFriends = friendList.value.filter { it.id in recentTargetIds }.map { friend ->
            val chat = localChats.find { it.targetId == friend.id }
            PostShareTarget(
                id = friend.id,
                type = PostShareTargetType.FRIEND,
                name = friend.remark?.takeIf { it.isNotEmpty() } ?: friend.name,
                avatar = friend.avatar,
                lastTime = chat?.lastTime ?: ""
            )
        }.sortedByDescending { it.lastTime }
        
        // Every group in groupList is mapped here, not filtered by recentTargetIds. Sorting
        // compares lastTime as strings, so the order is text order.
        val recentGroups = groupList.value.map { group ->
            PostShareTarget(
                id = group.groupId,
                type = PostShareTargetType.GROUP,
                name = group.remark?.takeIf { it.isNotEmpty() } ?: group.groupName,
                avatar = group.groupAvatar,
                lastTime = group.lastTime,
                memberCount = group.memberCount
            )
        }.sortedByDescending { it.lastTime }
        
        // Friends come first, then groups, each sorted newest first on its own, so a recent group
        // never appears above an older friend.
        recentItems.value = recentFriends + recentGroups
        // Cleared only after the recent list is set, so the empty-state text cannot flash while
        // loading.
        isLoading.value = false
    }

    // 根据搜索过滤联系人列表（按名称、备注、手机号、ID搜索）
    val searchKeyword = searchQuery.value.replace(" ", "")
    // Spaces are stripped before the blank check, so a query of "  " is not a search and the
    // recent list stays shown.
    val isSearching = searchKeyword.isNotBlank()
    // Recomputed on every recomposition without remember, which is cheap because it only filters
    // in-memory lists.
    val filteredContacts = if (isSearching) {
        // Name and remark are compared with spaces removed and ignoring case, so "li ming" matches
        // the name "Li Ming". Phone and id are plain substring checks that keep case.
        val friendItems = friendList.value.filter { f ->
            f.name.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
                (f.remark ?: "").replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
                f.phone.contains(searchKeyword) ||
                f.id.contains(searchKeyword)
        }.map { f ->
            PostShareTarget(
                id = f.id,
                type = PostShareTargetType.FRIEND,
                name = f.remark?.takeIf { it.isNotEmpty() } ?: f.name,
                avatar = f.avatar
            )
        }
        // Groups are matched by name, remark and group id; they have no phone field to search.
        val groupItems = groupList.value.filter { g ->
            g.groupName.replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
                (g.remark ?: "").replace(" ", "").contains(searchKeyword, ignoreCase = true) ||
                g.groupId.contains(searchKeyword)
        }.map { g ->
            PostShareTarget(
                id = g.groupId,
                type = PostShareTargetType.GROUP,
                name = g.remark?.takeIf { it.isNotEmpty() } ?: g.groupName,
                avatar = g.groupAvatar,
                lastTime = "",
                memberCount = g.memberCount
            )
        }
        // Search results keep the stored list order, friends before groups, with no time sorting.
        friendItems + groupItems
    } else {
        // With no search, exactly the list built by the load effect is shown.
        recentItems.value  // 无搜索时展示最近联系的好友/群
    }

    // White full-screen surface, so the picker covers whatever is behind it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部标题栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Only the dismiss callback is passed to the top bar.
                ShareTopBar(onDismiss = onDismiss)
            }
            
            // Gap between the shadowed top bar and the search box.
            Spacer(modifier = Modifier.height(12.dp))
            
            // 搜索框
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF5F5F5)
            ) {
                // Receives the MutableState itself rather than its value, so the field can write
                // the query directly.
                ShareSearchField(query = searchQuery)
            }
            
            // Gap above the header or list.
            Spacer(modifier = Modifier.height(8.dp))
            // 无搜索时显示"最近联系好友/群"标题
            if (!isSearching && filteredContacts.isNotEmpty()) {
                // The header shows only when there is no search and the recent list has entries,
                // so it never sits above the spinner or the empty message.
                Text(
                    text = "最近联系好友/群",
                    color = Color(0xFF999999),
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            
            // 联系人列表（点击空白处收起键盘）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // No ripple is drawn, and this tap only hides the keyboard. Taps on a row
                        // use the row's own click handler.
                        keyboardController?.hide()
                    }
            ) {
                // Loading is checked first, so the empty message cannot appear before the data
                // arrives.
                when {
                    isLoading.value -> {
                        // Centered spinner across the whole list area.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = Color(0xFF07C160)
                            )
                        }
                    }
                    // The text depends on the mode: no recent contacts versus no search match.
                    filteredContacts.isEmpty() -> {
                        // Padding keeps the message clear of the edges.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Gray body text for the empty state.
                            Text(
                                text = if (!isSearching) "暂无最近联系人" else "未找到相关结果",
                                color = Color(0xFF999999),
                                fontSize = 14.sp
                            )
                        }
                    }
                    else -> {
                        // Only visible rows are composed, so long contact lists stay cheap.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The key joins type and id, e.g. "FRIEND_42" and "GROUP_42", so a
                            // friend and a group with the same id get distinct keys; LazyColumn
                            // rejects duplicate keys.
                            items(
                                count = filteredContacts.size,
                                key = { idx -> "${filteredContacts[idx].type}_${filteredContacts[idx].id}" }
                            ) { idx ->
                                val target = filteredContacts[idx]
                                // Reads selectedTargets.value during composition, so rows
                                // recompose whenever the selection changes.
                                val selected = isSelected(selectedTargets, target)
                                // The click does not toggle the checkbox itself; it changes the
                                // shared list, which then updates isChecked.
                                PostShareContactItem(
                                    name = target.name,
                                    avatar = target.avatar,
                                    isGroup = target.type == PostShareTargetType.GROUP,
                                    memberCount = target.memberCount,
                                    isChecked = selected,
                                    onClick = {
                                        toggleSelection(context, selectedTargets, target)
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // 底部发送按钮
            val totalSelected = selectedTargets.value.size
            // Bottom bar with a shadow, matching the top bar.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Gets the state holders instead of their values, so it can read and change the
                // selection, sending and member-dialog flags.
                ShareDialogActionRow(
                    totalCount = totalSelected,
                    selectedTargets = selectedTargets,
                    sending = sending,
                    scope = scope,
                    postId = postId,
                    postContent = postContent,
                    postAuthorAvatar = postAuthorAvatar,
                    onShareSuccess = onShareSuccess,
                    context = context,
                    onDismiss = onDismiss,
                    showMemberDialog = showMemberDialog
                )
            }
        }
    }

    // 会员检查失败提示弹窗
    if (showMemberDialog.value) {
        // Placed outside the Surface, so it composes on top of the whole picker.
        MemberRequiredDialog(
            onDismiss = { showMemberDialog.value = false }
        )
    }
}

/**
 * 切换目标选中状态
 * @param context Context
 * @param selectedTargets 选中的目标列表状态
 * @param target 目标
 */
private fun toggleSelection(
    context: Context,
    selectedTargets: androidx.compose.runtime.MutableState<List<PostShareTarget>>,
    target: PostShareTarget
) {
    // Reads the current snapshot once; both branches build a new list from it.
    val current = selectedTargets.value
    // The same id-and-type predicate as isSelected, so what the rows show and what this toggles
    // agree.
    val isSelected = current.any { it.id == target.id && it.type == target.type }

    // A selected target is removed, so a second tap undoes the first.
    if (isSelected) {
        // Assigning a new list, rather than changing the old one, is what tells Compose the state
        // changed.
        selectedTargets.value = current.filterNot { it.id == target.id && it.type == target.type }
    } else {
        // The limit applies only to additions. With nine selected, a tenth tap shows the toast and
        // leaves the list as it was, while deselecting still works.
        if (current.size >= 9) {
            // Short toast on the given context; the selection is left unchanged.
            Toast.makeText(context, "单次最多分享9个好友/群", Toast.LENGTH_SHORT).show()
            // Returns before the add, so the list never grows past nine.
            return
        }
        // Appends at the end, so the list keeps the order of selection.
        selectedTargets.value = current + target
    }
}

/**
 * 检查目标是否已被选中
 * @param selectedTargets 选中的目标列表状态
 * @param target 待检查的目标
 * @return 是否已选中
 */
private fun isSelected(
    selectedTargets: androidx.compose.runtime.MutableState<List<PostShareTarget>>,
    target: PostShareTarget
): Boolean {
    // Pure read with no side effects; it does not change the state.
    val current = selectedTargets.value
    // Matches on both id and type, so a friend and a group with equal ids are told apart.
    return current.any { it.id == target.id && it.type == target.type }
}

/**
 * 联系人列表项组件（每个分享目标都显示复选框进行多选）
 * @param name 名称
 * @param avatar 头像
 * @param isGroup 是否群聊
 * @param memberCount 成员数量
 * @param isChecked 是否已选中（多选模式）
 * @param onClick 点击回调
 */
@Composable
fun PostShareContactItem(
    name: String,
    avatar: String,
    isGroup: Boolean = false,
    memberCount: Int = 0,
    isChecked: Boolean = false,
    onClick: () -> Unit
) {
    // Wraps the row and its divider, so every item ends with its own separator line.
    Column(modifier = Modifier) {
        // The whole 60dp row is the click target. The checkbox has a null onCheckedChange, so it
        // only displays the state and taps fall through to the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 16.dp)
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧复选框
            Checkbox(
                checked = isChecked,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFF07C160),
                    uncheckedColor = Color(0xFFCCCCCC)
                )
            )
            
            // An 8dp start padding on an empty Spacer serves as the gap between checkbox and
            // avatar.
            Spacer(modifier = Modifier.padding(start = 8.dp))
            
            // 头像
            NetworkAvatar(
                avatarUrl = avatar,
                name = name,
                size = 44
            )
            
            // 名称列
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                // Name and group badge share one line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight makes the name take the leftover width and shorten with an ellipsis,
                    // so the group badge stays visible.
                    Text(
                        text = name,
                        color = Color.Black,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    
                    // 群聊标签
                    if (isGroup) {
                        // Shown only for groups.
                        Image(
                            painter = painterResource(id = R.drawable.ic_group_badge),
                            contentDescription = "群聊",
                            modifier = Modifier
                                .height(16.dp)
                                .padding(start = 4.dp)
                        )
                    }
                }
                
                // 群成员数量
                if (isGroup && memberCount > 0) {
                    // Hidden when the count is zero or less, e.g. server groups with no member
                    // count, so no "(0人)" appears.
                    Text(
                        text = "(${memberCount}人)",
                        color = Color(0xFF999999),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        }
        
        // 分隔线
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0),
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
