package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.InviteScreen
import kotlin.jvm.functions.Function4

internal class InviteComposable(
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Reads no arguments from the back-stack entry. Back pops one screen.
     */
    override fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
        InviteScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
