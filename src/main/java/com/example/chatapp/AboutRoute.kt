/*
 * Binds the about screen to navigation: back pops the stack, and each of the three links pushes
 * its own fixed route string.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.AboutScreen

@Composable
fun AboutRoute(navController: NavHostController) {
    AboutScreen(
        onBack = { navController.popBackStack() },
        onUserAgreement = { navController.navigate("user_agreement") },
        onPrivacyPolicy = { navController.navigate("privacy_policy") },
        onCustomerService = { navController.navigate("customer_service") }
    )
}
