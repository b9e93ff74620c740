/*
 * Shows the payment screen for the plan named in the route argument. On success it starts a
 * profile refresh on the shared scope and pops back at once, so currentUser may change after this
 * screen has closed.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.screens.PayScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 支付路由：展示支付页面。
 * 支付完成后刷新用户信息并返回。
 */
class PayRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing plan argument defaults to "monthly".
        val plan = backStackEntry.arguments?.getString("plan") ?: "monthly"
        PayScreen(
            plan = plan,
            onBack = { navController.popBackStack() },
            onSuccess = {
                scope.launch {
                    val refreshed = UserRepository.getProfile()
                    // A failed refresh leaves currentUser unchanged.
                    if (refreshed is Result.Success) {
                        currentUser.value = refreshed.data
                    }
                }
                navController.popBackStack()
            }
        )
    }
}
