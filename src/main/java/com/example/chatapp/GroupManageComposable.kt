package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.ui.screens.GroupManageScreen
import kotlin.jvm.functions.Function4

/** 群組管理主頁 */
internal class GroupManageComposable(
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        i: Int
    ) {
        // A missing groupId does not return early here. The screen gets an empty chatId, and the
        // routes below are built with it.
        val groupId        = backStackEntry.arguments?.getString("groupId") ?: ""
        val isSelfOwner    = backStackEntry.arguments?.getBoolean("isOwner") ?: false
        // The screen's currentUserIsVerify is fed from the isVerifyJoin argument. Both flags
        // default to false when absent.
        val isVerifyInvite = backStackEntry.arguments?.getBoolean("isVerifyJoin") ?: false
        // Dissolving removes the group from mockGroupChats, then pops back to group_chat_list,
        // keeping that entry and dropping every screen above it.
        GroupManageScreen(
            chatId                = groupId,
            isOwner               = isSelfOwner,
            currentUserIsVerify   = isVerifyInvite,
            onNavigateBack        = { navController.popBackStack() },
            onNavigateToSelectOwner  = { navController.navigate("select_new_owner/$groupId") },
            onNavigateToAddAdmin     = { navController.navigate("add_group_admin/$groupId") },
            onNavigateToRemoveAdmin  = { navController.navigate("remove_group_admin/$groupId") },
            onDissolveConfirmed   = {
                val idx = mockGroupChats.indexOfFirst { it.id == groupId }
                if (idx >= 0) mockGroupChats.removeAt(idx)
                navController.popBackStack("group_chat_list", false)
            }
        )
    }
}
