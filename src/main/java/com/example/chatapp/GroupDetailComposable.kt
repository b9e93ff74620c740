/*
 * Adapts a navigation destination into GroupChatDetailScreen, turning each of the screen's
 * callbacks into either a route navigation or an in-place edit of shared group data. Membership,
 * announcement and name edits replace entries in mockGroupChats by index, while mute and rename
 * changes replace the whole conversation list held in groupConvoListState. Renaming touches both
 * stores synchronously and then starts UpdateGroupChatInfoAction in the supplied coroutine scope,
 * which also receives homeRefreshKeyState.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.GroupChatDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Constructor arguments are shared by every invocation; only the animated scope and back-stack
 * entry change per call.
 */
class GroupDetailComposable(
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val groupConvoListState: MutableState<List<GroupChatConversation>>,
    private val homeRefreshKeyState: MutableState<Int>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without a groupId argument the destination returns before composing anything, so nothing
        // is shown.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        // With no logged-in user the screen receives an empty user id.
        val currentUserId = SessionManager.userId ?: ""

        // Route strings embed ids directly: inviting to group g1 with current members a and b
        // navigates to select_friend_for_invite/g1/a,b, and the manage route carries isOwner and
        // isVerifyJoin as query parameters.
        GroupChatDetailScreen(
            groupId = groupId,
            currentUserId = currentUserId,
            onBack = { navController.popBackStack() },
            onFriendClick = { userId ->
                navController.navigate("friend_detail/$userId")
            },
            onAddMember = { newMember ->
                val idx = mockGroupChats.indexOfFirst { g -> g.id == groupId }
                if (idx >= 0) {
                    val group = mockGroupChats[idx]
                    // Adding a user already in the group is a no-op; new entries always get
                    // GroupRole.MEMBER.
                    if (group.members.none { it.user.id == newMember.id }) {
                        mockGroupChats[idx] = group.copy(
                            members = group.members + GroupMember(newMember, role = GroupRole.MEMBER)
                        )
                    }
                }
            },
            onRemoveMember = { memberId ->
                val idx = mockGroupChats.indexOfFirst { g -> g.id == groupId }
                if (idx >= 0) {
                    val group = mockGroupChats[idx]
                    // Removal also drops the id from admins, so a removed admin keeps no admin
                    // entry; an unknown id leaves the contents of both lists unchanged.
                    mockGroupChats[idx] = group.copy(
                        members = group.members.filterNot { it.user.id == memberId },
                        admins = group.admins.filterNot { it == memberId }
                    )
                }
            },
            onMemberListTap = { navController.navigate("group_member_list/$groupId") },
            onRename = { newName ->
                onGroupRenamed(context, scope, groupId, groupConvoListState, homeRefreshKeyState, newName)
            },
            onSetAnnouncement = { newAnnouncement ->
                val idx = mockGroupChats.indexOfFirst { g -> g.id == groupId }
                if (idx >= 0) {
                    mockGroupChats[idx] = mockGroupChats[idx].copy(announcement = newAnnouncement)
                }
            },
            onInviteMembers = { gId, currentMemberIds ->
                        val ids = currentMemberIds.joinToString(",")
                        navController.navigate("select_friend_for_invite/$gId/$ids")
                    },
            onRemoveMembers = { navController.navigate("select_member_for_remove/$groupId") },
            onTransferOwner = { navController.navigate("select_new_owner/$groupId") },
            onNavToManage = { isOwner, verifyJoin ->
                        navController.navigate("group_manage/$groupId?isOwner=$isOwner&isVerifyJoin=$verifyJoin")
                    },
            onEditRemark = {
                navController.navigate("edit_group_remark/$groupId")
            },
            onDoNotDisturbChange = { isMuted ->
                val idx = groupConvoListState.value.indexOfFirst { it.groupChat.id == groupId }
                if (idx >= 0) {
                    val conv = groupConvoListState.value[idx]
                    // A copied list is assigned back so the change goes through the state setter;
                    // editing the current list in place would bypass it.
                    val newList = groupConvoListState.value.toMutableList()
                    newList[idx] = conv.copy(isMuted = isMuted)
                    groupConvoListState.value = newList
                }
            },
            onEditAnnouncement = { navController.navigate("edit_group_announcement/$groupId") }
        )
    }

    // Renames the group in memory right away, then persists the change in the background.
    private fun onGroupRenamed(
        context: Context,
        scope: CoroutineScope,
        groupId: String,
        groupConvoListState: MutableState<List<GroupChatConversation>>,
        homeRefreshKeyState: MutableState<Int>,
        newName: String
    ) {
        // idx stays -1 when the group is absent from mockGroupChats, and that value is still
        // handed to the background action.
        val idx = mockGroupChats.indexOfFirst { g -> g.id == groupId }
        if (idx >= 0) {
            val group = mockGroupChats[idx]
            mockGroupChats[idx] = group.copy(name = newName)
        }
        // Each store is looked up independently, so the rename applies to whichever of them
        // contains the group.
        val convIdx = groupConvoListState.value.indexOfFirst { it.groupChat.id == groupId }
        if (convIdx >= 0) {
            val conv = groupConvoListState.value[convIdx]
            val newList = groupConvoListState.value.toMutableList()
            // Only the nested groupChat name changes; the mute flag and other conversation fields
            // are carried over by copy.
            newList[convIdx] = conv.copy(
                groupChat = conv.groupChat.copy(name = newName)
            )
            groupConvoListState.value = newList
        }
        // The repository is obtained before launching, on the calling thread.
        val messageRepository = LocalMessageRepository.getInstance(context)
        scope.launch {
            // Runs after both in-memory updates are already visible; the indices passed are those
            // found above and may be -1.
            UpdateGroupChatInfoAction(messageRepository, groupId, newName, idx, convIdx, groupConvoListState, homeRefreshKeyState).doWork()
        }
    }

}
