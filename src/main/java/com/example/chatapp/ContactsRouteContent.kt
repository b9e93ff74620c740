/*
 * Renders the contacts tab: on entry it marks the shared currentTab state as contacts, then routes
 * contact, group and add-friend actions to other destinations through the NavHostController.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.ContactsScreen

internal class ContactsRouteContent(
    private val currentTab: MutableState<String>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, so it runs once each time this destination enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            currentTab.value = "contacts"
        }
        ContactsScreen(
            onContactClick = { friend -> navController.navigate("friend_detail/${friend.id}") },
            onGroupClick = { navController.navigate("group_list") },
            onAddFriend = { navController.navigate("new_friends") }
        )
    }
}
