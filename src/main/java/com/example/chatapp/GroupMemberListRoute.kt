/*
 * Builds the destination that lists a group's members, and shows nothing when the groupId argument
 * is missing.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.GroupMemberListScreen

// 群成员列表页
internal class GroupMemberListRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId")
        if (groupId != null) {
            // Tapping a member pushes the friend_detail route with that user id, so going back
            // returns to this list.
            GroupMemberListScreen(
                groupId = groupId,
                onBack = { navController.popBackStack() },
                onMemberClick = { userId -> navController.navigate("friend_detail/$userId") }
            )
        }
    }
}
