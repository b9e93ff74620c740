package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.PublishPostScreen

/**
 * 发布帖子路由内容 Composable
 * 处理新帖子发布页面的展示，提交后刷新帖子列表
 */
internal class PublishPostRouteContent(
    private val navController: NavHostController,
    private val postRefreshKey: MutableState<Long>
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PublishPostScreen(
            onBack = { navController.popBackStack() },
            onPublished = {
                postRefreshKey.value = System.currentTimeMillis()
                navController.popBackStack()
            }
        )
    }
}
