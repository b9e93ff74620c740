/*
 * Provides the screen for picking group members to remove, plus helpers shared with other
 * member-picking screens. loadGroupMembers fetches the group detail and maps each DTO with
 * toGroupMember. The screen then drops the current user and the owner, keeps chosen ids in a
 * Set<String> state, and recomputes allSelected from it on every recomposition.
 * GroupMemberPickPage supplies the frame, and GroupMemberCheckRow with CheckBoxItem draws each
 * row. toggleSelect and toggleSelectAll assign a new Set, so the state write triggers
 * recomposition.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMemberDTO
import com.example.chatapp.ui.components.NetworkAvatar

/** 移出群成员：群主和自己不在列表里；可多选、全选 */
@Composable
fun SelectMemberForRemoveScreen(
    chatId: String,
    currentUserId: String,
    onNavigateBack: () -> Unit,
    onRemoved: (List<String>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isRemoving = remember { mutableStateOf(false) }
    LaunchedEffect(chatId) {
        // Reloads whenever chatId changes. The owner and the current user never reach the list, so
        // neither can be selected.
        members.value = loadGroupMembers(chatId).filter { it.user.id != currentUserId && it.role != GroupRole.OWNER }
    }
    val list = members.value
    // An empty list never counts as all selected; without the isNotEmpty check, all on an empty
    // list would be true.
    val allSelected = list.isNotEmpty() && list.all { it.user.id in selectedIds.value }

    GroupMemberPickPage(title = "移出成员", onNavigateBack = onNavigateBack, bottomBar = {
        SelectMemberForRemoveScreenRowContent(selectedIds, isRemoving, scope, chatId, context, onRemoved)()
    }) {
        SelectAllRow(allSelected = allSelected, filteredMembers = list, selectedIds = selectedIds)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys are user ids, which Compose requires to be unique in a LazyColumn; a repeated
            // id would make it throw.
            items(
                count = list.size,
                key = { list[it].user.id },
                contentType = SelectMemberForRemoveScreenItemContentType(SelectMemberForRemoveScreenNullKey, list)
            ) { index ->
                with(SelectMemberForRemoveScreenItemContent(list, selectedIds)) { invoke(index) }
            }
        }
    }
}

/** 群成员（按 getGroupDetail 的角色映射）；请求失败时为空表 */
internal suspend fun loadGroupMembers(groupId: String): List<GroupMember> =
    when (val result = UserRepository.getGroupDetail(groupId)) {
        is Result.Success -> result.data.members.map { it.toGroupMember() }
        is Result.Error -> emptyList()
    }

/** 角色字符串 owner / admin，其它都算普通成员 */
internal fun GroupMemberDTO.toGroupMember(): GroupMember {
    // Matching is exact and case-sensitive: "owner" and "admin" map to their roles, while "Owner",
    // an empty string or anything else becomes MEMBER.
    val role = when (role) {
        "owner" -> GroupRole.OWNER
        "admin" -> GroupRole.ADMIN
        else -> GroupRole.MEMBER
    }
    // The User is built from the DTO's id, name, avatar and status, and carries group_nickname and
    // the mapped role.
    return GroupMember(User(user_id, user_name, user_avatar, user_status), group_nickname, role)
}

/** 选择成员类页面的外框：顶栏（返回 + 标题）、内容、底部按钮区 */
@Composable
internal fun GroupMemberPickPage(
    title: String,
    onNavigateBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onNavigateBack() },
                        tint = Color.Unspecified
                    )
                    Text(title, modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // weight(1f) gives the content all the height left after the top bar, which keeps the
            // bottom bar at the bottom. A LazyColumn inside scrolls within that space.
            Column(modifier = Modifier.weight(1f).fillMaxWidth()) { content() }
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 8.dp) { bottomBar() }
        }
    }
}

/** 勾选框 */
@Composable
internal fun CheckBoxItem(checked: Boolean, onToggle: () -> Unit) {
    Image(
        painter = painterResource(if (checked) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
        contentDescription = if (checked) "已选" else "未选",
        modifier = Modifier.size(22.dp).clickable { onToggle() }
    )
}

/** 一行成员：勾选框 + 头像 + 名字（群昵称优先） */
@Composable
internal fun GroupMemberCheckRow(member: GroupMember, checked: Boolean, onToggle: () -> Unit) {
    // The whole row toggles, and so does the box. A tap on the box is taken by the box's own
    // clickable, so onToggle runs once per tap.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CheckBoxItem(checked = checked, onToggle = onToggle)
        Spacer(Modifier.width(12.dp))
        NetworkAvatar(avatarUrl = member.user.avatar, name = member.user.name, size = 40)
        Spacer(Modifier.width(12.dp))
        // An empty group nickname falls back to the account name.
        Text(member.groupNickname.ifEmpty { member.user.name }, fontSize = 16.sp, color = Color(0xFF333333))
    }
}

@Composable
internal fun RemoveMemberItem(member: GroupMember, isSelected: Boolean, onToggle: () -> Unit) =
    GroupMemberCheckRow(member, isSelected, onToggle)

/** 选中集合里有这个 id 就去掉，没有就加上 */
internal fun toggleSelect(selectedIds: MutableState<Set<String>>, userId: String) {
    // Example: with {a, b} selected, toggling b gives {a}, and toggling c gives {a, b, c}.
    selectedIds.value = if (userId in selectedIds.value) selectedIds.value - userId else selectedIds.value + userId
}

/** 当前列表已全选则全部取消，否则全部选中 */
internal fun toggleSelectAll(filteredMembers: List<GroupMember>, selectedIds: MutableState<Set<String>>) {
    val ids = filteredMembers.map { it.user.id }
    // Acts on the given list only. With {a, x} selected and filtered [a, b], the first call gives
    // {a, x, b} and a second gives {x}, so ids outside the list are never touched. An empty list
    // counts as already selected, and nothing changes.
    selectedIds.value = if (selectedIds.value.containsAll(ids)) selectedIds.value - ids.toSet() else selectedIds.value + ids
}
