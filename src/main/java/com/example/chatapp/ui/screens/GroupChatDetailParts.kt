/*
 * Helpers for the group info page: a member grid, a loader that copies a group detail response
 * into the screen's state holders, and a lifecycle hook that triggers reloads. The grid turns each
 * member, plus the invite tile and an optional remove tile, into one list of composable cells and
 * lays them out five per row. loadGroupDetail fetches the group, derives the owner and admin flags
 * for the current user, builds a GroupChat, then fetches contacts for remarks and finally sets
 * detailLoaded. groupChatScreenEffect registers a lifecycle observer that launches a reload on
 * each resume and removes it on dispose.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 成员宫格：每行 5 个（备注 > 群昵称 > 昵称），末尾是邀请“+”，管理员另有移出“-” */
@Composable
fun MemberGrid(
    members: List<GroupMember>,
    isAdmin: Boolean,
    onMemberClick: (String) -> Unit,
    onAddMember: () -> Unit,
    onRemoveMember: () -> Unit,
    friendRemarks: Map<String, String>
) {
    // Builds every cell up front so members and action tiles are chunked together; the invite tile
    // always follows the members and the remove tile is appended only for admins.
    val cells: List<@Composable () -> Unit> = members.map { m ->
        @Composable {
            // A non-empty friend remark wins, then the group nickname, then the user name; a
            // remark of "" counts as absent.
            val label = friendRemarks[m.user.id]?.takeIf { it.isNotEmpty() } ?: m.groupNickname.ifEmpty { m.user.name }
            GridCell(label, onClick = { onMemberClick(m.user.id) }) {
                NetworkAvatar(avatarUrl = m.user.avatar, name = m.user.name, size = 48)
            }
        }
    } + listOf<@Composable () -> Unit>(
        { GridCell("邀请", onClick = onAddMember) { SignTile("+") } }
    ) + (if (isAdmin) listOf<@Composable () -> Unit>({ GridCell("移出", onClick = onRemoveMember) { SignTile("-") } }) else emptyList())

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Example: 7 members and no admin rights give 8 cells, so rows of 5 and 3; the second row
        // gets 2 weighted spacers so its cells keep the width of the first row's.
        cells.chunked(5).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { cell -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) { cell() } }
                // Padding with empty weighted slots keeps every column at one fifth of the width;
                // for a full row this repeats zero times.
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun GridCell(label: String, onClick: () -> Unit, avatar: @Composable () -> Unit) {
    // The whole column is the tap target, covering both the avatar and the label.
    Column(modifier = Modifier.clickable { onClick() }, horizontalAlignment = Alignment.CenterHorizontally) {
        avatar()
        Text(label, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun SignTile(sign: String) {
    Surface(modifier = Modifier.size(48.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFFF0F0F0)) {
        Box(contentAlignment = Alignment.Center) { Text(sign, fontSize = 24.sp, color = Color(0xFF999999)) }
    }
}

/**
 * 群详情：名称、公告、头像、人数、置顶、免打扰、我的备注、入群验证、成员与我的身份；另取好友备注用于成员显示。
 * A failed request leaves every state as it was.
 */
internal suspend fun loadGroupDetail(groupId: String, groupName: MutableState<String>, announcement: MutableState<String>, groupAvatarUrl: MutableState<String>, memberCount: MutableState<Int>, isPinned: MutableState<Boolean>, isMuted: MutableState<Boolean>, groupRemark: MutableState<String>, members: MutableState<List<GroupMember>>, currentUserId: String, isOwner: MutableState<Boolean>, isAdmin: MutableState<Boolean>, currentGroup: MutableState<GroupChat?>, isVerifyJoin: MutableState<Boolean>, detailLoaded: MutableState<Boolean>, friendRemarks: MutableState<Map<String, String>>) {
    // Nothing is written unless the detail call succeeds; on error the function returns without a
    // message.
    val result = UserRepository.getGroupDetail(groupId)
    if (result is Result.Success) {
        val d = result.data
        groupName.value = d.name
        announcement.value = d.announcement
        groupAvatarUrl.value = d.avatar
        memberCount.value = d.member_count
        isPinned.value = d.is_pinned
        isMuted.value = d.is_muted
        groupRemark.value = d.remark
        isVerifyJoin.value = d.is_verify_join
        // Members are replaced before isAdmin and currentGroup are derived, since both read
        // members.value.
        members.value = d.members.map { it.toGroupMember() }
        isOwner.value = d.owner_id == currentUserId
        // The owner has every admin right (remove members in the grid, manage page).
        isAdmin.value = isOwner.value || members.value.any { it.user.id == currentUserId && it.role == GroupRole.ADMIN }
        // admins lists only members whose role is ADMIN; the owner appears there only if the
        // owner's own role is ADMIN.
        currentGroup.value = GroupChat(
            id = d.id, name = d.name, ownerId = d.owner_id,
            admins = members.value.filter { it.role == GroupRole.ADMIN }.map { it.user.id },
            members = members.value, memberCount = d.member_count,
            announcement = d.announcement, avatar = d.avatar, remark = d.remark
        )
        // Contacts are fetched after the group states are set; if this call fails, friendRemarks
        // keeps its previous map but detailLoaded still becomes true.
        val contacts = UserRepository.listContacts()
        // Only contacts with a non-empty remark are kept, keyed by id; if an id occurs twice,
        // associate keeps the last one.
        if (contacts is Result.Success) friendRemarks.value = contacts.data.filter { it.remark.isNotEmpty() }.associate { it.id to it.remark }
        detailLoaded.value = true
    }
}

/** DisposableEffect 本体：页面每次回到前台（ON_RESUME）重新加载群详情，离开组合时移除监听。 */
internal fun groupChatScreenEffect(owner: LifecycleOwner, scope: CoroutineScope, groupId: String, groupName: MutableState<String>, announcement: MutableState<String>, groupAvatarUrl: MutableState<String>, memberCount: MutableState<Int>, isPinned: MutableState<Boolean>, isMuted: MutableState<Boolean>, groupRemark: MutableState<String>, members: MutableState<List<GroupMember>>, currentUserId: String, isOwner: MutableState<Boolean>, isAdmin: MutableState<Boolean>, currentGroup: MutableState<GroupChat?>, isVerifyJoin: MutableState<Boolean>, detailLoaded: MutableState<Boolean>, friendRemarks: MutableState<Map<String, String>>, effectScope: DisposableEffectScope): DisposableEffectResult {
    // Each ON_RESUME launches a new coroutine in the caller's scope; other lifecycle events are
    // ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            scope.launch { reloadGroupDetail(groupId, groupName, announcement, groupAvatarUrl, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks) }
        }
    }
    // A newly added observer is brought up to the owner's current state, so if the owner is
    // already resumed it gets ON_RESUME at once and the first load starts here.
    owner.lifecycle.addObserver(observer)
    // onDispose is a member of DisposableEffectScope, hence the with; removing the observer stops
    // reloads once the effect leaves composition or its keys change.
    return with(effectScope) { onDispose { owner.lifecycle.removeObserver(observer) } }
}

