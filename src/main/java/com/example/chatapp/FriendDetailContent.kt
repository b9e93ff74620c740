package com.example.chatapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.chatapp.data.Chat
import com.example.chatapp.ui.screens.ChatDetailScreen
import kotlinx.coroutines.withContext

/**
 * Composable content for a friend route. It opens the chat with that friend if one is already
 * listed, or otherwise fetches the user first.
 */
internal class FriendDetailContent(
    private val chatList: MutableState<List<Chat>>,
    private val navController: androidx.navigation.NavHostController,
    private val context: android.content.Context
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: androidx.compose.animation.AnimatedContentScope,
        backStackEntry: androidx.navigation.NavBackStackEntry
    ) {
        // A missing "friendId" argument becomes an empty string and then takes the fetch path,
        // where the server reply decides the outcome.
        val friendId = backStackEntry.arguments?.getString("friendId") ?: ""
        // Matches on the friend's user id, and the first match wins if the list holds duplicates.
        val existingChat = chatList.value.find { it.user.id == friendId }

        if (existingChat != null) {
            ChatDetailScreen(
                chat = existingChat,
                onBack = { navController.popBackStack() },
                onOpenFriendDetail = { u, src ->
                    val route = if (src.isNotEmpty()) "friend_detail/${u.id}?source=$src" else "friend_detail/${u.id}"
                    navController.navigate(route)
                },
                onOpenGroupInfo = { chatId -> navController.navigate("group_info/$chatId") },
                onOpenPostDetail = { postId -> navController.navigate("post_detail/$postId") },
                onForwardMessage = { msgId -> navController.navigate("forward/$msgId/false") },
                onForwardBatch = { msgIds -> navController.navigate("forward/${msgIds.joinToString(",")}/false") },
                onOpenVip = { navController.navigate("membership") }
            )
        } else {
            // These states are kept across recompositions and are not keyed on friendId. The
            // LaunchedEffect below resets loading when the id changes.
            val user = remember { mutableStateOf<com.example.chatapp.data.User?>(null) }
            val thisChatName = remember { mutableStateOf("") }
            val loadError = remember { mutableStateOf("") }
            val loading = remember { mutableStateOf(true) }

            // Not a known chat yet: load the user so a chat can be opened with them.
            LaunchedEffect(friendId) {
                // Reset so that a new friendId shows the spinner again instead of the previous
                // user.
                loading.value = true
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    try {
                        val token = AppPreferences.getInstance(context).getToken()
                        val resp = com.example.chatapp.data.ServiceLocator.authService.getUserById(friendId, token)
                        val data = resp.body()?.data
                        // A reply with no body data, or with a null or empty user id, is treated
                        // as "not found".
                        if (data != null && !data.user.id.isNullOrEmpty()) {
                            // Loading is cleared last, so the next composition already sees both
                            // the user and the name.
                            withContext(kotlinx.coroutines.Dispatchers.Main) {
                                user.value = com.example.chatapp.data.User(
                                    id = data.user.id,
                                    phone = data.user.phone,
                                    name = data.user.name,
                                    alias = data.user.alias,
                                    avatar = data.user.avatar,
                                    birthday = data.user.birthday,
                                    region = data.user.region,
                                    signature = data.user.signature ?: "",
                                    bindEmail = data.user.bindEmail ?: "",
                                    bindPhone = data.user.bindPhone ?: "",
                                    lastSeenAt = data.user.lastSeenAt ?: 0L
                                )
                                thisChatName.value = com.example.chatapp.data.User.computeDisplayName(
                                    data.displayName, data.user.alias, data.user.name
                                )
                                loading.value = false
                            }
                        } else {
                            loadError.value = "该用户不存在或无法访问"
                            withContext(kotlinx.coroutines.Dispatchers.Main) { loading.value = false }
                        }
                    } catch (_: Exception) {
                        // Any exception, including one from reading the token, is shown as a
                        // network error.
                        loadError.value = "网络错误，请重试"
                        withContext(kotlinx.coroutines.Dispatchers.Main) { loading.value = false }
                    }
                }
            }

            if (loading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else if (user.value != null && thisChatName.value.isNotEmpty()) {
                // This chat has no last message, timestamp or unread count, and is not added to
                // chatList.
                val displayChat = Chat(
                    name = thisChatName.value,
                    user = user.value!!,
                    lastMessage = "",
                    timestamp = "",
                    unreadCount = 0
                )
                // Uses the same callbacks as the known-chat branch above, so both should change
                // together.
                ChatDetailScreen(
                    chat = displayChat,
                    onBack = { navController.popBackStack() },
                    onOpenFriendDetail = { u, src ->
                        val route = if (src.isNotEmpty()) "friend_detail/${u.id}?source=$src" else "friend_detail/${u.id}"
                        navController.navigate(route)
                    },
                    onOpenGroupInfo = { chatId -> navController.navigate("group_info/$chatId") },
                    onOpenPostDetail = { postId -> navController.navigate("post_detail/$postId") },
                    onForwardMessage = { msgId -> navController.navigate("forward/$msgId/false") },
                    onForwardBatch = { msgIds -> navController.navigate("forward/${msgIds.joinToString(",")}/false") },
                    onOpenVip = { navController.navigate("membership") }
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = loadError.value.ifEmpty { "加载失败" },
                        color = Color(0xFF999999)
                    )
                }
            }
        }
    }
}
