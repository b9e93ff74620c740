/*
 * Renders the profile editor: back pops the stack, and choosing a field pushes edit_field/
 * followed by that field's value, so the editor destination learns from its route which field was
 * picked.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.ProfileEditScreen

internal class ProfileEditRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ProfileEditScreen(
            onBack = { navController.popBackStack() },
            onEditField = { field -> navController.navigate("edit_field/$field") }
        )
    }
}
