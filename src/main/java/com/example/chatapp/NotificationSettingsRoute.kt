/*
 * Shows notification settings, where back pops the current navigation entry.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.NotificationSettingsScreen

@Composable
fun NotificationSettingsRoute(navController: NavHostController) {
    NotificationSettingsScreen(onBack = { navController.popBackStack() })
}
