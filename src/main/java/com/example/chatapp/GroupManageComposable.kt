package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.ui.screens.GroupManageScreen

/** 群組管理主頁 */
internal class GroupManageComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing groupId does not return early here. The screen gets an empty chatId, and the
        // routes below are built with it.
        val groupId        = backStackEntry.arguments?.getString("groupId") ?: ""
        val isSelfOwner    = backStackEntry.arguments?.getBoolean("isOwner") ?: false
        // The screen's initialVerifyJoin is fed from the isVerifyJoin argument. Both flags
        // default to false when absent.
        val isVerifyInvite = backStackEntry.arguments?.getBoolean("isVerifyJoin") ?: false
        // Dissolving removes the group from mockGroupChats, then pops back to home, keeping that
        // entry and dropping every screen above it.
        GroupManageScreen(
            groupId               = groupId,
            isOwner               = isSelfOwner,
            initialVerifyJoin     = isVerifyInvite,
            onBack                = { navController.popBackStack() },
            onNavigateToTransferOwner = { navController.navigate("select_new_owner/$groupId") },
            onNavigateToAddAdmin     = { navController.navigate("add_group_admin/$groupId") },
            onNavigateToRemoveAdmin  = { navController.navigate("remove_group_admin/$groupId") },
            onDismissGroup        = {
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) mockGroupChats.removeAt(idx)
                navController.popBackStack("home", false)
            }
        )
    }
}
