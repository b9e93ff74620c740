/*
 * Building blocks for the create-group screen: the avatar picker with upload feedback, status
 * lines, section headers, a strip of chosen members and the per-friend selection row. The chosen
 * members live in one SnapshotStateList owned by the caller. Both the selected strip and
 * MemberToggleAction change that list in place, and because it is snapshot state, every change
 * recomposes whatever reads it. Both removals match by id, not by object identity, so a different
 * FriendDTO instance with the same id still clears the right entry. Upload progress comes in as a
 * flag that these functions only display.
 */
package com.example.chatapp.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.chatapp.R
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.ui.components.NetworkAvatar

/** 群头像：点击选图；本地预览优先，其次已上传的地址，否则显示群名首字 */
@Composable
internal fun CreateGroupAvatarItem(
    isUploadingAvatar: Boolean,
    avatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    defaultName: String,
    groupAvatarLocalUri: Uri?,
    groupAvatarUrl: String
) {
    // The outer box fills the width only to centre the 80.dp circle horizontally.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .clickable(enabled = !isUploadingAvatar) { avatarLauncher.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // The local Uri is checked first, so the picked image shows even while
            // isUploadingAvatar is still true. When it is null, NetworkAvatar is given defaultName
            // to use as its fallback.
            if (groupAvatarLocalUri != null) {
                AsyncImage(model = groupAvatarLocalUri, contentDescription = "群头像", modifier = Modifier.size(80.dp), contentScale = ContentScale.Crop)
            } else {
                NetworkAvatar(avatarUrl = groupAvatarUrl, name = defaultName, size = 80)
            }
            // The spinner is drawn after the image in the same centred Box, so it appears on top
            // of the avatar.
            if (isUploadingAvatar) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF07C160))
            }
        }
    }
}

@Composable
internal fun CreateGroupUploadHint(isUploadingAvatar: Boolean) {
    // This text follows the same upload flag as the avatar's spinner and click lock, so the hint
    // matches the avatar's state.
    Text(
        text = if (isUploadingAvatar) "头像上传中..." else "点击设置群头像",
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = Color(0xFF999999),
        fontSize = 13.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}

@Composable
internal fun CreateGroupErrorItem(createError: String) {
    // The caller decides when to show this; the function draws whatever string it receives.
    Text(createError, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = Color.Red, fontSize = 14.sp)
}

@Composable
internal fun CreateGroupCreatingItem() {
    // The spinner and the label are centred together as one row.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF07C160))
        Spacer(Modifier.width(8.dp))
        Text("创建中...", color = Color(0xFF999999), fontSize = 14.sp)
    }
}

@Composable
internal fun CreateGroupNameLabel() {
    Text("群名称（可选）")
}

/** 已选好友：头像横排，点一下取消选择 */
@Composable
internal fun CreateGroupSelectedRow(selectedMembers: SnapshotStateList<FriendDTO>) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The list is copied with toList() before being handed to items, and each avatar is keyed
        // by friend id, so ids must be unique in selectedMembers because LazyRow keys must be
        // unique. Tapping an avatar removes every entry that has that id.
        items(selectedMembers.toList(), key = { it.id }) { member ->
            NetworkAvatar(
                avatarUrl = member.avatar,
                name = member.name,
                size = 40,
                modifier = Modifier.clickable { selectedMembers.removeAll { it.id == member.id } }
            )
        }
    }
}

@Composable
internal fun CreateGroupRecentHeader() {
    Text("最近联系", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF999999), fontSize = 13.sp)
}

@Composable
internal fun CreateGroupRecentDivider() {
    // The divider and the label mark where the recent-contacts section ends and the full friend
    // list begins.
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFE5E5E5))
    Text("全部好友", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF999999), fontSize = 13.sp)
}

@Composable
internal fun CreateGroupSearchResultHeader() {
    Text("搜索结果", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF999999), fontSize = 13.sp)
}

/** 好友行点击：已选则移出，未选则加入（按 id 匹配） */
internal class MemberToggleAction(
    private val isSelected: Boolean,
    private val selectedMembers: SnapshotStateList<FriendDTO>,
    private val friend: FriendDTO
) : () -> Unit {
    /**
     * isSelected is fixed when the action is built, so the toggle acts on the state the row was
     * drawn with. A new instance is needed once selection changes, or a second tap repeats the
     * same branch.
     */
    override fun invoke() {
        // Adding appends to the end, so the selected strip shows members in the order they were
        // picked.
        if (isSelected) selectedMembers.removeAll { it.id == friend.id } else selectedMembers.add(friend)
    }
}

/** 好友行内容：勾选图标 + 头像 + 名字（有备注时显示备注） */
@Composable
internal fun ColumnScope.MemberCardContent(
    isSelected: Boolean,
    friend: FriendDTO,
    @Suppress("UNUSED_PARAMETER") selectedMembers: SnapshotStateList<FriendDTO>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The selected and unselected states use different drawables, with tint Color.Unspecified
        // so each keeps its own colours instead of a single tint.
        Icon(
            painter = painterResource(if (isSelected) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
            contentDescription = if (isSelected) "已选" else "未选",
            modifier = Modifier.size(22.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(12.dp))
        NetworkAvatar(avatarUrl = friend.avatar, name = friend.name, size = 40)
        Spacer(Modifier.width(12.dp))
        // ifEmpty falls back to the name only when the remark is exactly empty; a remark made of
        // spaces is still shown.
        Text(friend.remark.ifEmpty { friend.name }, fontSize = 16.sp, color = Color(0xFF333333))
    }
}
