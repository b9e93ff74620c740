/*
 * Builds the membership destination, which reads no arguments and only wires the screen's
 * callbacks to navigation: back pops, the agreement link opens agreement, and choosing a plan
 * opens pay with the plan id appended.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.MembershipScreen

// 会员页
internal class MembershipRoute(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MembershipScreen(
            onBack = { navController.popBackStack() },
            onAgreementClick = { navController.navigate("agreement") },
            onNavigateToPay = { planId -> navController.navigate("pay/$planId") }
        )
    }
}
