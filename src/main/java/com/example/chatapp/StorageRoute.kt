/*
 * Shows the storage screen, where back pops the navigation stack.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.StorageScreen

@Composable
fun StorageRoute(navController: NavHostController) {
    StorageScreen(onBack = { navController.popBackStack() })
}
