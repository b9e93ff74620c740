/*
 * Shows the user agreement, where back pops the current navigation entry.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.UserAgreementScreen

@Composable
fun UserAgreementRoute(navController: NavHostController) {
    UserAgreementScreen(onBack = { navController.popBackStack() })
}
