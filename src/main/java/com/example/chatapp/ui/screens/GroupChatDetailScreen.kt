/*
 * Group info page for one group id: members, name, avatar, announcement, remark, a management
 * entry, mute and pin switches, sharing, clearing history, and leaving or dissolving. All group
 * data lives in remembered MutableState holders that the screen hands to a DisposableEffect keyed
 * by the lifecycle owner and groupId, and to suspend helpers launched in the remembered coroutine
 * scope; the UI redraws from whatever those holders contain. Edit rights come from canEdit,
 * recomputed from isOwner and isAdmin on each composition. Dialogs are driven by boolean flags and
 * drawn after the main layout.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.NetworkAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群聊信息页：成员宫格、群名称/头像/公告/备注、群管理入口、免打扰与置顶、分享群名片、清空记录、退出或解散。
 * 群名称、头像、公告和群管理只对群主和管理员开放。
 */
@Composable
fun GroupChatDetailScreen(
    groupId: String,
    currentUserId: String,
    onBack: () -> Unit,
    onFriendClick: (String) -> Unit,
    onAddMember: (User) -> Unit,
    onRemoveMember: (String) -> Unit,
    onMemberListTap: () -> Unit,
    onRename: (String) -> Unit,
    onSetAnnouncement: (String) -> Unit,
    onInviteMembers: (String, List<String>) -> Unit,
    onRemoveMembers: () -> Unit,
    onTransferOwner: () -> Unit,
    onNavToManage: (Boolean, Boolean) -> Unit,
    onEditRemark: () -> Unit,
    onDoNotDisturbChange: (Boolean) -> Unit,
    onEditAnnouncement: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Looked up once while the screen stays in composition, and passed to the dissolve and leave
    // helpers.
    val localRepo = remember { LocalMessageRepository.getInstance(context) }

    // groupName through friendRemarks are all handed to the effect below; until they are written
    // the page renders these defaults, so isOwner false shows the leave text and canEdit is false.
    val groupName = remember { mutableStateOf("") }
    val announcement = remember { mutableStateOf("") }
    val groupAvatarUrl = remember { mutableStateOf("") }
    val memberCount = remember { mutableStateOf(0) }
    val isPinned = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val groupRemark = remember { mutableStateOf("") }
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val isOwner = remember { mutableStateOf(false) }
    val isAdmin = remember { mutableStateOf(false) }
    val currentGroup = remember { mutableStateOf<GroupChat?>(null) }
    val isVerifyJoin = remember { mutableStateOf(false) }
    val detailLoaded = remember { mutableStateOf(false) }
    val friendRemarks = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The remaining flags belong to the page alone: avatar upload progress and which dialog is
    // open, with newName holding the draft of the rename dialog.
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val showNameEdit = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val showClearMsgDialog = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }

    // Reloads whenever the page comes back to the front (after renaming, inviting, managing ...).
    DisposableEffect(owner, groupId, effect = GroupChatScreenLambda31(owner, scope, groupId, groupName, announcement, groupAvatarUrl, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks))

    // GetContent returns null when the picker is dismissed, so nothing is uploaded then; a chosen
    // image starts uploadGroupAvatar with the progress flag and the avatar states.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadGroupAvatar(context, uri, groupId, isUploadingAvatar, groupAvatarUrl, currentGroup) }
    }
    // Owner or admin may edit name, avatar and announcement and sees the management row; the
    // remark row stays open to everyone.
    val canEdit = isOwner.value || isAdmin.value

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                GroupChatDetailTopBar(onBack, groupRemark, groupName)
            }
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                DetailCard {
                    GroupMembersPanel(
                        groupId = groupId,
                        members = members,
                        isAdmin = isAdmin,
                        friendRemarks = friendRemarks,
                        onMemberClick = onFriendClick,
                        onNavigateToAddMember = onInviteMembers,
                        onNavigateToRemoveMember = onRemoveMembers,
                        onViewAllMembers = onMemberListTap
                    )
                }
                DetailCard {
                    // Copies the current name into the draft before opening the dialog, so each
                    // opening starts from the live name and drops an earlier unsaved draft.
                    DetailRow("群聊名称", groupName.value, enabled = canEdit) {
                        newName.value = groupName.value
                        showNameEdit.value = true
                    }
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    // Taps are ignored without edit rights or while isUploadingAvatar is true, so
                    // this row can't start a second pick during an upload; the label shows the
                    // progress meanwhile.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = canEdit && !isUploadingAvatar.value) { avatarLauncher.launch("image/*") }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("群头像", fontSize = 16.sp, modifier = Modifier.weight(1f))
                        if (isUploadingAvatar.value) Text("上传中...", fontSize = 13.sp, color = Color(0xFF999999))
                        NetworkAvatar(avatarUrl = groupAvatarUrl.value, name = groupName.value, size = 36)
                    }
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    // An empty announcement or remark shows 未设置 instead of a blank value.
                    DetailRow("群公告", announcement.value.ifEmpty { "未设置" }, enabled = canEdit, onClick = onEditAnnouncement)
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    DetailRow("备注", groupRemark.value.ifEmpty { "未设置" }, enabled = true, onClick = onEditRemark)
                    if (canEdit) {
                        HorizontalDivider(color = Color(0xFFEEEEEE))
                        // isOwner and isVerifyJoin are read at tap time, so the management page
                        // gets the values from the latest load.
                        DetailRow("群管理", "", enabled = true) { onNavToManage(isOwner.value, isVerifyJoin.value) }
                    }
                }
                DetailCard {
                    // The switch does not flip by itself: checked follows isMuted, and target is
                    // the value the user asked for.
                    SwitchRow("消息免打扰", isMuted.value) { target ->
                        scope.launch {
                            toggleGroupMute(groupId, target, context, isMuted)
                            // onDoNotDisturbChange fires only if isMuted equals target once
                            // toggleGroupMute returns; when the state is left as it was, the
                            // caller hears nothing.
                            if (isMuted.value == target) onDoNotDisturbChange(target)
                        }
                    }
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    // Pinning passes an empty callback, so the only visible result is whatever
                    // isPinned ends up holding.
                    SwitchRow("置顶聊天", isPinned.value) { target ->
                        scope.launch { pinGroupAndNotify(groupId, target, {}, context, isPinned) }
                    }
                }
                DetailCard {
                    // Both rows only open their dialogs; the work happens in the dialogs drawn
                    // below.
                    DetailRow("分享群名片", "", enabled = true) { showShareDialog.value = true }
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    DetailRow("清空聊天记录", "", enabled = true) { showClearMsgDialog.value = true }
                }
                // The owner dissolves the group, everyone else leaves it.
                Text(
                    text = if (isOwner.value) "解散群聊" else "退出群聊",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .clickable(enabled = detailLoaded.value) {
                            // isOwner is read at the moment of the tap; the text is disabled until
                            // detailLoaded is true, because before the load isOwner defaults to
                            // false and an owner's tap would take the leave path.
                            scope.launch {
                                if (isOwner.value) dissolveGroupChat(groupId, localRepo, context, onBack)
                                else leaveGroupChat(groupId, localRepo, context, onBack)
                            }
                        }
                        .padding(vertical = 12.dp),
                    color = Color.Red,
                    fontSize = 16.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }

    // Confirm launches updateGroupName with the draft, the name state, onRename and the dialog
    // flag; cancel or dismiss only closes the dialog and leaves groupName untouched.
    if (showNameEdit.value) {
        AlertDialog(
            onDismissRequest = { showNameEdit.value = false },
            title = { Text("修改群聊名称") },
            text = { OutlinedTextField(value = newName.value, onValueChange = { newName.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { scope.launch { updateGroupName(groupId, newName, context, groupName, onRename, showNameEdit) } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showNameEdit.value = false }) { Text("取消") } }
        )
    }

    if (showClearMsgDialog.value) {
        Dialog(onDismissRequest = { showClearMsgDialog.value = false }) {
            // GroupChatDetailSurfaceContent returns a composable lambda, which is invoked at once
            // as the dialog body, given the flag, scope, context and group id.
            GroupChatDetailSurfaceContent(showClearMsgDialog, scope, context, groupId)()
        }
    }

    // Name and avatar are read when the dialog composes; on success the dialog is closed before
    // the 已分享 toast appears.
    if (showShareDialog.value) {
        ShareGroupDialog(
            groupId = groupId,
            groupName = groupName.value,
            groupAvatar = groupAvatarUrl.value,
            scope = scope,
            onDismiss = { showShareDialog.value = false },
            onSuccess = {
                showShareDialog.value = false
                Toast.makeText(context, "已分享", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Each card is preceded by a 12dp spacer in the caller's column, which puts the gap above every
 * card, the first one included.
 */
@Composable
private fun DetailCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Spacer(Modifier.height(12.dp))
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content
    )
}

/**
 * The value takes the remaining width through weight and is right-aligned, cut to one line with an
 * ellipsis; with enabled false the row still draws but ignores taps.
 */
@Composable
private fun DetailRow(title: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { onClick() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp)
        Spacer(Modifier.width(16.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = Color(0xFF999999),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = androidx.compose.ui.text.style.TextAlign.End
        )
    }
}

/**
 * Stateless: the switch shows checked as given and reports the requested value, so it moves only
 * after the caller updates its state.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF07C160))
        )
    }
}

/**
 * 清空本群聊天记录：服务端先清（只对我），成功后删本地消息。
 */
internal suspend fun clearLocalChatHistory(context: Context, groupId: String) {
    // The server call comes first and local messages are deleted only on success, so a failed
    // request keeps the history on the device and shows the error message as a toast.
    when (val result = UserRepository.clearGroupChatMessages(groupId)) {
        is Result.Success -> {
            LocalMessageRepository.getInstance(context).deleteMessagesByChatId(groupId)
            Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
        }
        is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
