/*
 * Shows a group join request passed as URL-encoded JSON in the back-stack entry's arguments. A
 * parsed GroupJoinRequestDTO renders the detail screen. Back pops the destination, a finished
 * action pops and calls refreshUnreadRequests, and tapping a user opens that user's friend detail.
 * An unparseable payload makes the route leave immediately.
 */
package com.example.chatapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.ui.screens.GroupJoinRequestDetailScreen
import com.google.gson.Gson

class GroupJoinRequestDetailRoute(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument falls back to an empty string, and parse or decode exceptions become
        // null rather than propagating.
        val json = backStackEntry.arguments?.getString("json") ?: ""
        val dto: GroupJoinRequestDTO? = try {
            Gson().fromJson(Uri.decode(json), GroupJoinRequestDTO::class.java)
        } catch (_: Exception) { null }

        if (dto != null) {
            // A user tap navigates only for a non-empty id. For example, uid "42" opens
            // friend_detail/42, while an empty id does nothing.
            GroupJoinRequestDetailScreen(
                request = dto,
                onBack = { navController.popBackStack() },
                onActionDone = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                },
                onUserTap = { uid -> if (uid.isNotEmpty()) navController.navigate("friend_detail/$uid") }
            )
        } else {
            // The pop runs as a one-time effect for this entry instead of during composition.
            LaunchedEffect(backStackEntry) {
                navController.popBackStack()
            }
        }
    }
}
