/*
 * Renders the chat detail route for a friend id read from the navigation arguments. If chatList
 * already holds a chat with that user, ChatDetailScreen opens it directly. Otherwise a
 * LaunchedEffect keyed on the id calls resolveFriendChat and passes it the remembered loading,
 * error, user and chat-id states. The body recomposes from those states: a spinner while loading,
 * the detail screen once both the user and the chat id are set, and error text in any other case.
 * Both detail branches map their callbacks onto the same NavHostController routes.
 */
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
        // A missing argument becomes an empty id. That id matches only a user whose id is empty,
        // so otherwise it goes down the resolve path as "".
        val friendId = backStackEntry.arguments?.getString("friendId") ?: ""
        // Runs on every recomposition against the current list, and the first matching chat wins.
        val existingChat = chatList.value.find { it.user.id == friendId }

        if (existingChat != null) {
            // The friend detail route gets ?source only when src is non-empty: user "u1" with ""
            // gives friend_detail/u1, and with "chat" gives friend_detail/u1?source=chat. A batch
            // forward joins ids into one segment, so [a, b] gives forward/a,b/false.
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
            // These states are kept across recompositions and are not keyed on friendId.
            // resolveFriendChat sets loading again when the id changes.
            val user = remember { mutableStateOf<com.example.chatapp.data.User?>(null) }
            val resolvedChatId = remember { mutableStateOf("") }
            val loadError = remember { mutableStateOf("") }
            // Starts true, so the first frame shows the spinner before the effect has run.
            val loading = remember { mutableStateOf(true) }

            // Not a known chat yet: load the user, then get or create the chat with them.
            LaunchedEffect(friendId) {
                resolveFriendChat(friendId, context, loading, loadError, user, resolvedChatId)
            }

            // Loading is checked first. After it clears, the detail screen needs both a user and a
            // non-empty chat id. A user without a chat id, or a chat id without a user, falls
            // through to the error view.
            if (loading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else if (user.value != null && resolvedChatId.value.isNotEmpty()) {
                // This chat has no last message, time or unread count, and is not added to
                // chatList.
                val displayChat = Chat(
                    id = resolvedChatId.value,
                    user = user.value!!,
                    lastMessage = "",
                    lastTime = "",
                    unreadCount = 0
                )
                // Uses the same callback routes as the known-chat branch above.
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
                    // Falls back to the fixed text when loading ended without setting any error
                    // message.
                    Text(
                        text = loadError.value.ifEmpty { "加载失败" },
                        color = Color(0xFF999999)
                    )
                }
            }
        }
    }
}
