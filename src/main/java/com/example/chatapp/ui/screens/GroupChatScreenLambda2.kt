/*
 * Holds every argument of the group chat screen so the content can be drawn again with the same
 * values. Invoking it with a Composer and flags replays groupChatScreenContent with the stored
 * callbacks, slots, modifier and the three changed bit sets.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.example.chatapp.data.GroupMember

/**
 * 重组回调：以捕获的参数重新调用群聊界面内容
 */
internal class GroupChatScreenLambda2(private val groupId: String, private val currentUserId: String, private val onBack: () -> Unit, private val onNameClick: (GroupMember) -> Unit, private val onAnnouncementClick: (String) -> Unit, private val onAvatarClick: (String) -> Unit, private val onMembersClick: () -> Unit, private val onMemberClick: (GroupMember) -> Unit, private val onFriendClick: (String) -> Unit, private val slotContent: @Composable () -> Unit, private val onAddMember: () -> Unit, private val onLeave: () -> Unit, private val overlayContent: @Composable () -> Unit, private val onDismiss: () -> Unit, private val onSearch: (String) -> Unit, private val onSettings: () -> Unit, private val modifier: Modifier, private val changed: Int, private val changed1: Int, private val changed2: Int) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, flags: Int) {
    // The stored changed values pass through as captured, while the composer and flags come fresh
    // from each invocation; argument order must match groupChatScreenContent exactly.
    groupChatScreenContent(groupId, currentUserId, onBack, onNameClick, onAnnouncementClick, onAvatarClick, onMembersClick, onMemberClick, onFriendClick, slotContent, onAddMember, onLeave, overlayContent, onDismiss, onSearch, onSettings, modifier, changed, changed1, changed2, composer, flags)
  }
}
