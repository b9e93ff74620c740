/*
 * Wires the invite destination to InviteScreen, whose only callback pops the back stack. The scope
 * and back-stack entry parameters are taken but not read.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.InviteScreen

internal class InviteComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        InviteScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
