package com.example.chatapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.NewFriendsScreen
import kotlin.jvm.functions.Function4

/**
 * refreshUnreadRequests is handed straight to onMarkRequestsAsChecked, so marking requests as
 * checked runs the caller's refresh.
 */
internal class NewFriendsComposable(
    private val refreshUnreadRequests: () -> Unit,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
        // Each detail payload is JSON placed in a route path segment. Uri.encode escapes
        // characters such as '/', '?' and '&', so the JSON cannot split or alter the route.
        NewFriendsScreen(
            onNavigateBack = { navController.popBackStack() },
            onMarkRequestsAsChecked = refreshUnreadRequests,
            onNavigateToFriendRequestDetail = { friendDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(friendDataJson)
                navController.navigate("friend_request_detail/$encodedJson")
            },
            onNavigateToGroupInvitationDetail = { invitationDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(invitationDataJson)
                navController.navigate("group_invitation_detail/$encodedJson")
            },
            onNavigateToGroupJoinDetail = { joinRequestDataJson ->
                // 編碼 JSON 字串以便傳遞
                val encodedJson = Uri.encode(joinRequestDataJson)
                navController.navigate("group_join_request_detail/$encodedJson")
            }
        )
    }
}
