/*
 * Shows the agreement reading screen as a navigation destination, and its back action pops this
 * entry off the stack.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.AgreementScreen

/**
 * 协议路由：展示协议阅读页面。
 */
class AgreementRoute(
    private val navController: NavHostController
) {
    /**
     * The route object is invoked like a function to supply the destination's composable content.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AgreementScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
