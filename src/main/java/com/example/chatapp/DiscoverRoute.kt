/*
 * Hosts the discover feed. On entry it marks discover as the current tab, then passes the shared
 * refresh key and per-post comment, like and share overrides to the screen, and turns its
 * callbacks into navigation routes.
 */
package com.example.chatapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.DiscoverScreen

@Composable
fun DiscoverRoute(
    currentTab: androidx.compose.runtime.MutableState<String>,
    postRefreshKey: androidx.compose.runtime.MutableState<Long>,
    postCommentOverrides: androidx.compose.runtime.MutableState<Map<String, Int>>,
    postLikeOverrides: androidx.compose.runtime.MutableState<Map<String, Pair<Boolean, Int>>>,
    postShareOverrides: androidx.compose.runtime.MutableState<Map<String, Int>>,
    navController: NavHostController
) {
    // Keyed on Unit, so this runs once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { currentTab.value = "discover" }
    // Reading each .value here subscribes this route to those states, so a new refresh key or
    // override map recomposes the screen with the new value.
    DiscoverScreen(
        onOpenPostDetail = { id -> navController.navigate("post_detail/$id") },
        onOpenMyPosts = { navController.navigate("my_posts") },
        onOpenMyComments = { navController.navigate("my_comments") },
        onOpenPublishPost = { navController.navigate("publish_post") },
        postCommentOverrides = postCommentOverrides.value,
        postLikeOverrides = postLikeOverrides.value,
        postShareOverrides = postShareOverrides.value,
        postRefreshKey = postRefreshKey.value
    )
}
