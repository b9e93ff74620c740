/*
 * Shows a group invitation passed as URL-encoded JSON in the back-stack entry's arguments. A
 * parsed GroupInvitationDTO renders the detail screen. Back, reject and accept all pop the
 * destination, and reject and accept also call refreshUnreadRequests. A payload that fails to
 * parse makes the route leave at once.
 */
package com.example.chatapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.ui.screens.GroupInvitationDetailScreen
import com.google.gson.Gson

class GroupInvitationDetailRoute(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument becomes an empty string, and any decode or parse exception gives
        // null, which selects the pop branch.
        val json = backStackEntry.arguments?.getString("json") ?: ""
        val dto: GroupInvitationDTO? = try {
            Gson().fromJson(Uri.decode(json), GroupInvitationDTO::class.java)
        } catch (_: Exception) { null }

        if (dto != null) {
            GroupInvitationDetailScreen(
                invitation = dto,
                onBack = { navController.popBackStack() },
                onReject = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                },
                onAccept = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                }
            )
        } else {
            // The pop is keyed on the back-stack entry, so it fires once as an effect and not on
            // each recomposition.
            LaunchedEffect(backStackEntry) {
                navController.popBackStack()
            }
        }
    }
}
