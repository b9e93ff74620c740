package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupRole
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.SelectNewOwnerScreen
import kotlin.jvm.functions.Function4

/** 選擇新群主 */
internal class SelectNewOwnerComposable(
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Route entry for handing over group ownership.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        i: Int
    ) {
        // Without a groupId argument, nothing is drawn.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return
        SelectNewOwnerScreen(
            chatId         = groupId,
            currentUserId  = SessionManager.getUserId() ?: "",
            onNavigateBack = { navController.popBackStack() },
            onConfirm      = { newOwnerId ->
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) {
                    val chat = mockGroupChats[idx]
                    mockGroupChats[idx] = chat.copy(
                        ownerId = newOwnerId,
                        members = chat.members.map { gm ->
                            when {
                                // The new-owner branch is tested first, so picking the current
                                // owner keeps OWNER rather than dropping them to MEMBER.
                                gm.user.id == newOwnerId      -> gm.copy(role = GroupRole.OWNER)
                                // The previous owner becomes MEMBER, not ADMIN. The admins list is
                                // left as it was.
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
