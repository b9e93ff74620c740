/*
 * Captures the lifecycle owner, coroutine scope, group and user ids and every group detail state
 * so a DisposableEffect can run the screen's effect setup. When the effect starts, its scope and
 * all captured values go to groupChatScreenEffect, whose result becomes the effect's disposal
 * handle.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupMember
import kotlinx.coroutines.CoroutineScope

/**
 * DisposableEffect 回调：以捕获的状态调用群聊界面副作用
 */
internal class GroupChatScreenLambda31(private val owner: LifecycleOwner, private val scope: CoroutineScope, private val groupId: String, private val groupName: MutableState<String>, private val announcement: MutableState<String>, private val groupAvatarUrl: MutableState<String>, private val memberCount: MutableState<Int>, private val isPinned: MutableState<Boolean>, private val isMuted: MutableState<Boolean>, private val groupRemark: MutableState<String>, private val members: MutableState<List<GroupMember>>, private val currentUserId: String, private val isOwner: MutableState<Boolean>, private val isAdmin: MutableState<Boolean>, private val currentGroup: MutableState<GroupChat?>, private val isVerifyJoin: MutableState<Boolean>, private val detailLoaded: MutableState<Boolean>, private val friendRemarks: MutableState<Map<String, String>>) : Function1<DisposableEffectScope, DisposableEffectResult> {
  override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
    // The same state holders the screen reads are handed over, so writes made inside the effect
    // reach the screen; Compose disposes the returned result when the effect leaves composition.
    return groupChatScreenEffect(owner, scope, groupId, groupName, announcement, groupAvatarUrl, memberCount, isPinned, isMuted, groupRemark, members, currentUserId, isOwner, isAdmin, currentGroup, isVerifyJoin, detailLoaded, friendRemarks, effectScope)
  }
}
