/*
 * Feeds the selected message ids and the group flag from the navigation arguments into the forward
 * screen.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.ForwardScreen

/**
 * 转发路由：展示转发选择页面。
 */
class ForwardRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Splits the comma-joined id list and drops empty pieces, so "a,,b" gives [a, b] and a
        // missing argument gives an empty list.
        val ids = backStackEntry.arguments?.getString("messageIds")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        // Only the exact string "true" enables the screen; an absent argument or any other value
        // disables it.
        val isGroup = backStackEntry.arguments?.getString("isGroup") == "true"
        ForwardScreen(
            messageIds = ids,
            enabled = isGroup,
            onBack = { navController.popBackStack() },
            onForwardSuccess = { }
        )
    }
}
