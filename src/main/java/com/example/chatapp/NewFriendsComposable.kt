/*
 * Shows NewFriendsScreen and turns its three view callbacks into navigation. Each callback
 * receives a JSON string, URI-encodes it, and appends it as the single path segment of its detail
 * route.
 */
package com.example.chatapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.NewFriendsScreen

/**
 * refreshUnreadRequests is handed straight to onRequestProcessed, so processing a request runs
 * the caller's refresh.
 */
internal class NewFriendsComposable(
    private val refreshUnreadRequests: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // Encoding is needed because raw JSON holds characters such as slashes, braces and quotes.
        // For example, an unencoded value containing "/" would split into an extra path segment.
        // It would then no longer fit the one-segment detail route.
        NewFriendsScreen(
            onBack = { navController.popBackStack() },
            onRequestProcessed = refreshUnreadRequests,
            onViewRequest = { friendDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(friendDataJson)
                navController.navigate("friend_request_detail/$encodedJson")
            },
            onViewGroupInvitation = { invitationDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(invitationDataJson)
                navController.navigate("group_invitation_detail/$encodedJson")
            },
            onViewJoinRequest = { joinRequestDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(joinRequestDataJson)
                navController.navigate("group_join_request_detail/$encodedJson")
            }
        )
    }
}
