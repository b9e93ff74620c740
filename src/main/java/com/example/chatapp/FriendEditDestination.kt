/*
 * Resolves a friend id from the navigation arguments, loads that user once through UserRepository,
 * and shows a spinner, the edit screen or a not-found message depending on the outcome. isLoading
 * and targetUser are remembered state that only the LaunchedEffect writes, so the screen
 * recomposes when the fetch finishes. A remark change rewrites the matching entry in the caller's
 * chatList and bumps homeRefreshKey, both owned outside this class, while saving pops back past
 * the friend detail entry for the same id.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.Chat
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.screens.FriendEditScreen

/**
 * 好友编辑页
 */
class FriendEditDestination(
    private val navController: NavHostController,
    private val chatList: MutableState<List<Chat>>,
    private val homeRefreshKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing "userId" argument becomes an empty id, which is still sent to getUserById; an
        // unsuccessful result then lands on the not-found branch.
        val friendId = backStackEntry.arguments?.getString("userId") ?: ""

        // 初始加载状态：true=加载中
        var isLoading by remember { mutableStateOf(true) }
        // Stays null when the lookup fails, which selects the not-found branch once loading ends.
        var targetUser by remember { mutableStateOf<User?>(null) }

        // Keyed on friendId, so the fetch runs again if the id changes and is cancelled when this
        // entry leaves composition.
        LaunchedEffect(friendId) {
            val res = UserRepository.getUserById(friendId)
            if (res is Result.Success) {
                val ud = res.data
                // Builds the local User from only the id, name and avatar of the fetched data.
                targetUser = User(id = ud.id, name = ud.name, avatar = ud.avatar)
            }
            // Cleared on success and failure alike, so a failed lookup ends on the error text
            // instead of spinning forever.
            isLoading = false
        }

        when {
            isLoading -> {
                // 加载中：显示居中的进度指示器
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    androidx.compose.material3.CircularProgressIndicator(color = Color(0xFF07C160))
                }
            }
            // isLoading is checked first, so the still-null user during the fetch shows the
            // spinner, not the error.
            targetUser != null -> {
                // 加载成功：显示编辑页
                FriendEditScreen(
                    user = targetUser!!,
                    onNavigateBack = { navController.popBackStack() },
                    onSaveComplete = {
                        // 连同 FriendDetail 一起出栈
                        navController.popBackStack("friend_detail/$friendId", inclusive = true)
                    },
                    onRemarkChanged = { newRemark ->
                        // 同步本地 chatList：备注为空时恢复原名
                        val idx = chatList.value.indexOfFirst { it.user.id == friendId }
                        if (idx >= 0) {
                            // For example, a remark of "Boss" becomes the chat's displayed name,
                            // while an empty remark falls back to the loaded name.
                            val chat = chatList.value[idx]
                            // An empty remark restores the friend's own name as loaded for this screen.
                            val latestName = if (newRemark.isNotEmpty()) newRemark else targetUser?.name ?: chat.user.name
                            // A new list is built and assigned because MutableState only notifies
                            // readers when its value is replaced; mutating the old list in place
                            // would not recompose the chat list.
                            val newList = chatList.value.toMutableList()
                            newList[idx] = chat.copy(user = chat.user.copy(name = latestName))
                            // A friend with no chat entry leaves chatList untouched, but
                            // homeRefreshKey below is still incremented.
                            chatList.value = newList
                        }
                        // 触发首页重组
                        homeRefreshKey.value++
                    }
                )
            }
            else -> {
                // 加载失败：显示居中的错误提示
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    androidx.compose.material3.Text(
                        text = "用户不存在",
                        color = Color(0xFF999999)
                    )
                }
            }
        }
    }
}
