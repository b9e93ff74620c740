/*
 * Shows the post detail destination and passes the screen's comment, like and share changes back
 * into shared maps keyed by post id, held in MutableState objects that the route's creator
 * supplies. Each callback builds a new map with the entry added and assigns it to the state, and
 * that assignment is the write Compose observers see. Back pops the navigation stack, and tapping
 * a user opens the friend detail route for that id.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.chatapp.ui.screens.PostDetailScreen

internal class PostDetailRoute(
    private val navController: NavHostController,
    private val postCommentOverrides: MutableState<Map<String, Int>>,
    private val postLikeOverrides: MutableState<Map<String, Pair<Boolean, Int>>>,
    private val postShareOverrides: MutableState<Map<String, Int>>
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing arguments bundle or postId argument becomes an empty string, so the screen
        // always receives a non-null id.
        val postId = entry.arguments?.getString("postId").orEmpty()
        PostDetailScreen(
            postId = postId,
            onBack = { navController.popBackStack() },
            onCommentChanged = remember {
                { pid: String, count: Int ->
                    postCommentOverrides.value = postCommentOverrides.value + (pid to count)
                }
            },
            onLikeChanged = remember {
                { pid: String, liked: Boolean, count: Int ->
                    postLikeOverrides.value = postLikeOverrides.value + (pid to (liked to count))
                }
            },
            onShare = remember {
                { pid: String, count: Int ->
                    postShareOverrides.value = postShareOverrides.value + (pid to count)
                }
            },
            onUserClick = { userId ->
                navController.navigate("friend_detail/${userId}")
            }
        )
    }
}
