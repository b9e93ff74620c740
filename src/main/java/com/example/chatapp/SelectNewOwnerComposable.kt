/*
 * Handles the ownership-transfer destination. It reads groupId and shows SelectNewOwnerScreen. On
 * confirm, it sets the group's ownerId and swaps roles in its member list before popping back.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.SelectNewOwnerScreen

/** 選擇新群主 */
internal class SelectNewOwnerComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no groupId argument the composable returns early and nothing is rendered.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        SelectNewOwnerScreen(
            chatId         = groupId,
            currentUserId  = SessionManager.userId ?: "",
            onNavigateBack = { navController.popBackStack() },
            onConfirm      = { newOwnerId ->
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    mockGroupChats[idx] = chat.copy(
                        ownerId = newOwnerId,
                        members = chat.members.map { gm ->
                            when {
                                // Branch order matters because the new owner is matched first, so
                                // choosing the current owner keeps them OWNER. Otherwise, owner a
                                // handing over to b makes b OWNER and a MEMBER. The admins list is
                                // copied over unchanged.
                                gm.user.id == newOwnerId      -> gm.copy(role = GroupRole.OWNER)
                                gm.role == GroupRole.OWNER    -> gm.copy(role = GroupRole.MEMBER)
                                else                          -> gm
                            }
                        }
                    )
                }
                navController.popBackStack()
            }
        )
    }
}
