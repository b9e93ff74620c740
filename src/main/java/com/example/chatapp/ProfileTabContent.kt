/*
 * Hosts the profile tab's content. When it enters composition it runs ProfileTabRefresh once to
 * mark the tab current and bump the refresh key, then draws ProfileScreen with that key and the
 * shared unread count. Each screen callback navigates to a fixed route, and unread count changes
 * made by the screen are written back into the shared state.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.ProfileScreen

/**
 * 每次进入个人 Tab 时递增 profileRefreshKey，并显示 ProfileScreen
 */
@Suppress("UNUSED_PARAMETER")
internal class ProfileTabContent(
    private val currentTab: MutableState<String>,
    private val profileRefreshKey: MutableState<Int>,
    private val navController: NavHostController,
    private val serviceChatUnreadCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Keyed on Unit, so the refresh runs once each time this destination enters composition,
        // not on every recomposition.
        LaunchedEffect(Unit) {
            ProfileTabRefresh(currentTab, profileRefreshKey).invoke(this)
        }
        // Reading both state values here makes this composable recompose when either one changes,
        // so a bumped key reaches ProfileScreen.
        ProfileScreen(
            refreshKey = profileRefreshKey.value,
            onSettingsClick = { navController.navigate("settings") },
            onNearbyPeopleClick = { navController.navigate("nearby_people") },
            onMembershipClick = { navController.navigate("membership") },
            onInviteClick = { navController.navigate("invite") },
            onCustomerServiceClick = { navController.navigate("customer_service") },
            onEditProfileClick = { navController.navigate("profile_edit") },
            serviceChatUnreadCount = serviceChatUnreadCount.value,
            onServiceChatUnreadCountChange = { serviceChatUnreadCount.value = it }
        )
    }
}
