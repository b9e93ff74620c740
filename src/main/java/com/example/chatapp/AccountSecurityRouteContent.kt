/*
 * Renders the account security screen as a navigation destination, and its back action pops the
 * back stack of the shared NavHostController, returning to whichever destination pushed it.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.AccountSecurityScreen

internal class AccountSecurityRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AccountSecurityScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
