/*
 * Renders the friend permissions screen as a navigation destination, with its back action popping
 * the back stack of the NavHostController supplied at construction.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.FriendPermissionsScreen

internal class FriendPermissionsRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FriendPermissionsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
