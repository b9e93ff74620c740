/*
 * Wraps the add-friend screen for navigation. When invoked as a composable, it wires the screen's
 * callbacks to the held NavHostController: back and user selection pop the back stack, and the
 * nearby action navigates to nearby_people.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.User
import com.example.chatapp.ui.screens.AddFriendScreen

class AddFriendRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        AddFriendScreen(
            onBack = { navController.popBackStack() },
            onUserSelected = { _: User ->
                navController.popBackStack()
            },
            onNearbyTap = { navController.navigate("nearby_people") }
        )
    }
}
