/*
 * Handles the member-removal destination. It reads groupId and shows SelectMemberForRemoveScreen.
 * Once members are removed, it pops back and drops them from the matching group in mockGroupChats.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.SelectMemberForRemoveScreen

/** 選擇要移出的成員 */
internal class SelectMemberForRemoveComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Returns early, rendering nothing, when the groupId argument is absent.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        SelectMemberForRemoveScreen(
            chatId         = groupId,
            currentUserId  = SessionManager.userId ?: "",
            onNavigateBack = { navController.popBackStack() },
            onRemoved      = { selectedIds ->
                navController.popBackStack()
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    // This update runs after popBackStack inside the same callback. Selected ids
                    // are filtered out of both members and admins. For example, members [a, b, c]
                    // with selectedIds [c] leaves [a, b], and c also leaves admins if listed
                    // there.
                    mockGroupChats[idx] = chat.copy(
                        members = chat.members.filter { it.user.id !in selectedIds },
                        admins  = chat.admins.filter { it !in selectedIds }
                    )
                }
            }
        )
    }
}
