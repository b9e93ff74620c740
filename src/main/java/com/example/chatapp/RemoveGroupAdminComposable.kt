/*
 * Handles the remove-admin destination. It reads groupId and shows RemoveGroupAdminScreen. On
 * confirm, it rewrites the matching group in mockGroupChats, then pops back.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.RemoveGroupAdminScreen

/** 移除管理員 */
internal class RemoveGroupAdminComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing groupId makes the composable return early, so the destination renders nothing.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        RemoveGroupAdminScreen(
            chatId         = groupId,
            currentUserId  = SessionManager.userId ?: "",
            onNavigateBack = { navController.popBackStack() },
            onConfirm      = { removeAdminIds ->
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    // Removed ids leave admins, and those members are set to MEMBER whatever role
                    // they held. For example, admins [a, b, c] with removeAdminIds [b] gives [a,
                    // c], and member b becomes MEMBER. If no group matches, only the pop runs.
                    mockGroupChats[idx] = chat.copy(
                        admins  = chat.admins - removeAdminIds.toSet(),
                        members = chat.members.map { gm ->
                            if (gm.user.id in removeAdminIds) gm.copy(role = GroupRole.MEMBER) else gm
                        }
                    )
                }
                navController.popBackStack()
            }
        )
    }
}
