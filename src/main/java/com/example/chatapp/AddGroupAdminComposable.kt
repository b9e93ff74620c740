/*
 * Handles the add-admin destination. It reads groupId from the back-stack arguments and shows
 * AddGroupAdminScreen. On confirm, it rewrites that group's entry in mockGroupChats, then pops
 * back.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.AddGroupAdminScreen

/** 新增管理員 */
internal class AddGroupAdminComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without a groupId argument the composable returns early and renders nothing for this
        // destination.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        AddGroupAdminScreen(
            chatId         = groupId,
            currentUserId  = SessionManager.userId ?: "",
            onNavigateBack = { navController.popBackStack() },
            onConfirm      = { newAdminIds ->
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    // The chat entry is replaced with a copy rather than edited in place. The
                    // chosen ids are added to admins, and members whose id matches get the ADMIN
                    // role. If no group matches groupId, nothing changes but the screen still
                    // pops.
                    mockGroupChats[idx] = chat.copy(
                        admins  = (chat.admins + newAdminIds),
                        members = chat.members.map { gm ->
                            if (gm.user.id in newAdminIds) gm.copy(role = GroupRole.ADMIN) else gm
                        }
                    )
                }
                navController.popBackStack()
            }
        )
    }
}
