/*
 * Renders the blacklist screen for its navigation destination, wiring the screen's back action to
 * pop the back stack of the NavHostController passed in at construction.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.BlacklistScreen

internal class BlacklistRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        BlacklistScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
