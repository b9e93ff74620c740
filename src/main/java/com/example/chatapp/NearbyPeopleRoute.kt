/*
 * Shows the nearby-people screen; its back action pops the stack, and its membership action pushes
 * the "membership" route on top.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.NearbyPeopleScreen

/**
 * 附近的人路由：展示附近的人页面。
 */
class NearbyPeopleRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NearbyPeopleScreen(
            onBack = { navController.popBackStack() },
            onMembership = { navController.navigate("membership") }
        )
    }
}
