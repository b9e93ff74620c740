/*
 * Shows the customer service screen, whose back action pops the current entry off the navigation
 * stack.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.CustomerServiceScreen

@Composable
fun CustomerServiceRoute(navController: NavHostController) {
    CustomerServiceScreen(onBack = { navController.popBackStack() })
}
