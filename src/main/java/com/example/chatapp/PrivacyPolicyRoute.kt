/*
 * Shows the privacy policy, where back returns to the previous navigation entry.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.PrivacyPolicyScreen

@Composable
fun PrivacyPolicyRoute(navController: NavHostController) {
    PrivacyPolicyScreen(onBack = { navController.popBackStack() })
}
