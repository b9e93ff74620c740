package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.MyCommentsScreen

/**
 * 我的评论路由内容 Composable
 * 展示当前用户发表的所有评论列表，并处理跳转到帖子详情
 */
internal class MyCommentsRouteContent(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        MyCommentsScreen(
            onBack = { navController.popBackStack() },
            onPostClick = { postId ->
                navController.navigate("post_detail/$postId")
            }
        )
    }
}
