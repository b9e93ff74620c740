/*
 * Reloads group detail by passing every state holder straight to loadGroupDetail, so the caller's
 * states receive whatever that function writes.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupMember

/**
 * 重新加载群详情
 */
internal suspend fun reloadGroupDetail(groupId: String, groupName: MutableState<String>, announcement: MutableState<String>, groupAvatarUrl: MutableState<String>, memberCount: MutableState<Int>, isPinned: MutableState<Boolean>, isMuted: MutableState<Boolean>, groupRemark: MutableState<String>, members: MutableState<List<GroupMember>>, currentUserId: String, isOwner: MutableState<Boolean>, isAdmin: MutableState<Boolean>, currentGroup: MutableState<GroupChat?>, isVerifyJoin: MutableState<Boolean>, detailLoaded: MutableState<Boolean>, friendRemarks: MutableState<Map<String, String>>) {
  // Arguments go through unchanged and in the same order; keep both parameter lists aligned when
  // either signature changes.
  loadGroupDetail(groupId, groupName, announcement, groupAvatarUrl, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks)
}
