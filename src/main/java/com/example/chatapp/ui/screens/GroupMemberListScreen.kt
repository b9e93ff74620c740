/*
 * Shows a group's members in a scrollable list split into owner, admin and member sections, with a
 * search box that narrows the list as the user types. GroupMemberListScreen fetches the group
 * detail from UserRepository for each groupId, turns each returned member record into a
 * GroupMember, and keeps the result in Compose state. A listener registered with
 * MessagePollingService patches one member's status in that same state when an update arrives. On
 * each recomposition the state is filtered by the current query and split by role, then handed to
 * MemberListItem rows and to the section headers built on SectionHeader.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.R
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.components.NetworkAvatar

@Composable
fun GroupMemberListScreen(
    groupId: String,
    onBack: () -> Unit,
    onMemberClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    // Holds the fetched members. The load effect and the status listener both replace it with a
    // new list rather than editing it in place, which is how Compose sees the change and
    // recomposes.
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    // Starts true so the first frame shows the loading text instead of an empty list before the
    // fetch returns.
    var isLoading by remember { mutableStateOf(true) }
    var searchText by remember { mutableStateOf("") }
    // The query the UI reads: the search field writes it, the cancel text clears it and the
    // filtering below matches against it.
    var searchQuery by remember { mutableStateOf("") }
    // A separate flag so a failed fetch shows a failure message instead of looking like a group
    // with no members.
    var loadFailed by remember { mutableStateOf(false) }

    // 加载群成员
    LaunchedEffect(groupId) {
        // Keyed on groupId, so a new groupId cancels the running fetch and starts again. Both
        // flags are reset first so an earlier failure does not stay on screen during the new load.
        isLoading = true
        loadFailed = false
        when (val result = UserRepository.getGroupDetail(groupId)) {
            is Result.Success -> {
                members = result.data.members.map { dto ->
                    val user = User(dto.user_id, dto.user_name, dto.user_avatar, dto.user_status)
                    // Only the exact strings "owner" and "admin" are promoted; any other value
                    // falls back to MEMBER, e.g. "Admin" becomes MEMBER.
                    val role = when (dto.role) {
                        "owner" -> GroupRole.OWNER
                        "admin" -> GroupRole.ADMIN
                        else -> GroupRole.MEMBER
                    }
                    GroupMember(user, dto.group_nickname, role)
                }
            }
            is Result.Error -> {
                members = emptyList()
                loadFailed = true
            }
        }
        // Loading ends on both success and error. After an error the list is cleared and a
        // failure message is shown.
        isLoading = false
    }

    // 在线状态监听
    DisposableEffect(groupId) {
        // The listener rebuilds the list with only the matching user's status changed. An update
        // for one user id copies that member and keeps every other entry as it was, and an id with
        // no match leaves the content unchanged. Because members is read through the state
        // delegate, the listener always maps the latest list, not the one present when it was
        // registered.
        MessagePollingService.setOnlineStatusListener { userId, status ->
            members = members.map { m ->
                if (m.user.id == userId) m.copy(user = m.user.copy(status = status)) else m
            }
        }
        // DisposableEffect requires a DisposableEffectResult as the block's final value, and this
        // call supplies it.
        GroupMemberListDisposable()
    }

    val owners = members.filter { it.role == GroupRole.OWNER }
    val admins = members.filter { it.role == GroupRole.ADMIN }
    val normalMembers = members.filter { it.role == GroupRole.MEMBER }

    Surface(modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(Modifier.fillMaxSize()) {
            // 顶部栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Receives the full list, so the count in the title stays the total member count
                // even while a search hides rows.
                GroupMemberListTopBar(onBack, members)
            }

            // 搜索框（始终显示）
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.weight(1f).height(40.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFCCCCCC))
                ) {
                    // Every edit goes straight into searchQuery, so filtering reruns on each
                    // keystroke.
                    SearchField(searchQuery) { searchQuery = it }
                }
                // The cancel action appears only while the query has text. Clearing the query
                // restores the full list.
                if (searchQuery.isNotEmpty()) {
                    Text(
                        "取消",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable { searchQuery = "" },
                        color = Color(0xFF07C160),
                        fontSize = 14.sp
                    )
                }
            }

            // Loading is checked before failure, and either state replaces the whole list area.
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中...", color = Color.Gray, fontSize = 14.sp)
                }
            } else if (loadFailed) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载失败", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                // 搜索过滤
                val query = searchQuery.replace(" ", "")
                // Spaces are stripped from the query and from each name and nickname before a
                // case-sensitive substring match. E.g. the query "张 三" becomes "张三" and matches a
                // member named "张三丰" or one nicknamed "老张三". A query made only of spaces becomes
                // blank and shows everyone.
                val filteredMembers = if (query.isBlank()) members else {
                    members.filter { it.user.name.replace(" ", "").contains(query) || it.groupNickname.replace(" ", "").contains(query) }
                }
                // Splitting after filtering keeps the sections in a fixed owner, admin, member
                // order. A section with no matching members is dropped along with its header.
                val filteredOwnerList = filteredMembers.filter { it.role == GroupRole.OWNER }
                val filteredAdminList = filteredMembers.filter { it.role == GroupRole.ADMIN }
                val filteredMemberList = filteredMembers.filter { it.role == GroupRole.MEMBER }

                LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
                    // Each section emits its header only when it has rows. Rows are looked up by
                    // index into the section's list, and a click reports the member's user id.
                    if (filteredOwnerList.isNotEmpty()) {
                        item { OwnerSectionHeader() }
                        items(filteredOwnerList.size) { i ->
                            val m = filteredOwnerList[i]
                            MemberListItem(m) { onMemberClick(m.user.id) }
                        }
                    }
                    if (filteredAdminList.isNotEmpty()) {
                        item { AdminSectionHeader() }
                        items(filteredAdminList.size) { i ->
                            val m = filteredAdminList[i]
                            MemberListItem(m) { onMemberClick(m.user.id) }
                        }
                    }
                    if (filteredMemberList.isNotEmpty()) {
                        item { MemberSectionHeader() }
                        items(filteredMemberList.size) { i ->
                            val m = filteredMemberList[i]
                            MemberListItem(m) { onMemberClick(m.user.id) }
                        }
                    }
                    // Shown only for a non-blank query with zero matches. With a blank query and
                    // no members, the list is simply empty.
                    if (searchQuery.isNotBlank() && filteredMembers.isEmpty()) {
                        item { EmptySearchHint() }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F5F5))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = Color(0xFF999999), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun MemberListItem(member: GroupMember, onClick: () -> Unit) {
    // Only the exact status string "在线" counts as online. Any other value, including an empty one,
    // is shown as offline.
    val isOnline = member.user.status == "在线"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar, the bottom-right status dot and the top-right role badge share this 48dp
        // box. They are drawn in that order, so the badge sits on top.
        Box(Modifier.size(48.dp)) {
            NetworkAvatar(
                member.user.avatar,
                member.user.name,
                48,
                Modifier.fillMaxSize()
            )
            // 在线状态
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .align(Alignment.BottomEnd)
                    .background(
                        if (isOnline) Color(0xFF07C160) else Color(0xFFCCCCCC),
                        CircleShape
                    )
            )
            // 角色角标
            when (member.role) {
                GroupRole.OWNER -> {
                    Image(
                        painter = painterResource(R.drawable.ic_owner),
                        contentDescription = "群主",
                        modifier = Modifier.size(20.dp).align(Alignment.TopEnd)
                    )
                }
                GroupRole.ADMIN -> {
                    Image(
                        painter = painterResource(R.drawable.ic_admin),
                        contentDescription = "管理员",
                        modifier = Modifier.size(20.dp).align(Alignment.TopEnd)
                    )
                }
                GroupRole.MEMBER -> {}
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = member.user.name,
                color = Color(0xFF333333),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The nickname line is left out when blank, so a row is either two or three text lines
            // tall.
            if (member.groupNickname.isNotBlank()) {
                Text(
                    text = member.groupNickname,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Text(
                text = if (isOnline) "在线" else "离线",
                color = if (isOnline) Color(0xFF07C160) else Color(0xFF999999),
                fontSize = 12.sp
            )
        }
    }
    // The 76dp start padding equals the 16dp row padding plus the 48dp avatar plus the 12dp
    // spacer. The divider therefore starts under the text column rather than under the avatar.
    Divider(
        modifier = Modifier.padding(start = 76.dp),
        thickness = 0.5.dp,
        color = Color(0xFFEEEEEE)
    )
}

/** 顶部栏：返回 + 标题（含成员人数） */
@Composable
private fun GroupMemberListTopBar(onBack: () -> Unit, members: List<GroupMember>) {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }
        )
        // The count is the size of the list passed in, e.g. twelve members gives 群成员(12).
        Text("群成员(${members.size})", modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * These wrappers fix the three section titles, so the list code only chooses which header to emit.
 */
@Composable
private fun OwnerSectionHeader() = SectionHeader("群主")

@Composable
private fun AdminSectionHeader() = SectionHeader("管理员")

@Composable
private fun MemberSectionHeader() = SectionHeader("成员")

@Composable
private fun EmptySearchHint() {
    // Fills the width with 32dp padding, so the hint sits centred in the list area below the
    // search box.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("未找到相关成员", color = Color(0xFF999999), fontSize = 14.sp)
    }
}
