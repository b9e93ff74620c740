/*
 * Builds the destination for picking contacts to invite into a group, reading the group id and a
 * comma-separated list of current member ids from the route arguments. After a successful invite
 * it leaves the screen and appends the new user to the matching mock group with the MEMBER role.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupMember
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.ui.screens.SelectFriendForInviteScreen

// 邀请联系人选择页
internal class InviteFriendsRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId")
        val rawMemberIds = backStackEntry.arguments?.getString("memberIds").orEmpty()
        val excludeIds = if (rawMemberIds.isEmpty()) emptyList() else rawMemberIds.split(",")
        if (groupId != null) {
            // For example, memberIds "a,b" excludes ids a and b, while a missing or empty argument
            // excludes nobody.
            SelectFriendForInviteScreen(
                groupId = groupId,
                existingMemberIds = excludeIds,
                onBack = { navController.popBackStack() },
                onInviteSuccess = { newMember ->
                    navController.popBackStack()
                    val index = mockGroupChats.indexOfFirst { it.id == groupId }
                    if (index >= 0) {
                        val group = mockGroupChats[index]
                        val members = group.members
                        // Skips the append when the user is already in the group, so a repeated
                        // invite callback does not add a duplicate member.
                        val exists = members.any { it.user.id == newMember.id }
                        if (!exists) {
                            val updatedMembers = members + GroupMember(newMember, role = GroupRole.MEMBER)
                            mockGroupChats[index] = group.copy(members = updatedMembers)
                        }
                    }
                }
            )
        }
    }
}
