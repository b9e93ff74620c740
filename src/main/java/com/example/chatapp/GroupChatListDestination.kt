/*
 * Shows the group chat list, turning back into a pop of the navigation stack and a group click
 * into navigation to group_detail/ with that group's id.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.GroupChatListScreen

/**
 * 群聊列表页
 */
class GroupChatListDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        GroupChatListScreen(
            onNavigateBack = { navController.popBackStack() },
            onGroupClick = { g -> navController.navigate("group_detail/${g.id}") }
        )
    }
}
