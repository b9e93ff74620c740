package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.MyPostsScreen

/**
 * 我的帖子路由内容 Composable
 * 展示当前用户发布的帖子列表，并处理跳转到帖子详情
 */
internal class MyPostsRouteContent(
    private val navController: NavHostController,
    private val postCommentOverrides: MutableState<Map<String, Int>>,
    private val postLikeOverrides: MutableState<Map<String, Pair<Boolean, Int>>>,
    private val postShareOverrides: MutableState<Map<String, Int>>
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        MyPostsScreen(
            onBack = { navController.popBackStack() },
            onPostClick = { postId -> navController.navigate("post_detail/$postId") },
            commentOverrides = postCommentOverrides.value,
            likeOverrides = postLikeOverrides.value,
            shareOverrides = postShareOverrides.value
        )
    }
}
