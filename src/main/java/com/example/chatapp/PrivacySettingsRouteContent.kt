/*
 * Renders the privacy settings screen: back pops the NavHostController's back stack, while opening
 * the blacklist pushes the blacklist route on top, so backing out of it returns here.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.PrivacySettingsScreen

internal class PrivacySettingsRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PrivacySettingsScreen(
            onBack = { navController.popBackStack() },
            onOpenBlacklist = { navController.navigate("blacklist") }
        )
    }
}
