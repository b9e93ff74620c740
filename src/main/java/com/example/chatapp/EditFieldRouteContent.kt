/*
 * Renders the field editor destination, reading which field to edit from the back-stack entry's
 * arguments and popping the back stack on back.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.EditFieldScreen

internal class EditFieldRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When the arguments bundle or its fieldType entry is missing, the screen gets an empty
        // string instead.
        val field = backStackEntry.arguments?.getString("fieldType") ?: ""
        EditFieldScreen(
            field = field,
            onBack = { navController.popBackStack() }
        )
    }
}
