/*
 * Shows one user's profile as a navigation destination. It reads userId and source from the
 * back-stack arguments, loads the user once per userId in a launched effect, then shows a spinner,
 * the profile screen or a not-found message. Back, message and edit actions go through the nav
 * controller, and the mute toggle replaces the caller's shared chat list.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.Chat
import com.example.chatapp.data.User
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.FriendDetailScreen

class FriendDetailComposable(
    private val navController: NavHostController,
    private val chatList: MutableState<List<Chat>>,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing argument becomes an empty string rather than null.
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val source = backStackEntry.arguments?.getString("source") ?: ""
        val selfId = SessionManager.userId ?: ""
        // The non-empty check keeps a session with no id, which becomes "", from matching an empty
        // userId as the user's own profile.
        val isSelfProfile = userId == selfId && selfId.isNotEmpty()
        val friendUser = remember { mutableStateOf<User?>(null) }
        val loading = remember { mutableStateOf(false) }
        val isFriend = remember { mutableStateOf(false) }
        // Starts true so the first frame shows the spinner and not the not-found text, since
        // friendUser is still null before loading.
        val showSpinner = remember { mutableStateOf(true) }

        // Keyed on userId, so opening another user restarts the load; the spinner is cleared only
        // after loadFriend returns.
        LaunchedEffect(userId) {
            loadFriend(isSelfProfile, userId, loading, friendUser, isFriend)
            showSpinner.value = false
        }

        when {
            showSpinner.value -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            }
            // Reached only after loading; a user that is still null falls through to the not-found
            // branch.
            friendUser.value != null -> {
                val user = friendUser.value!!
                FriendDetailScreen(
                    friend = user,
                    isFriend = isFriend.value,
                    isSelf = isSelfProfile,
                    source = source,
                    onBack = { navController.popBackStack() },
                    onSendMessage = { u -> navController.navigate("chat_detail/${u.id}") },
                    onEdit = { navController.navigate("friend_edit/$userId") },
                    onToggleMute = { muted ->
                        val chatIdx = chatList.value.indexOfFirst { it.user.id == userId }
                        if (chatIdx >= 0) {
                            // indexOfFirst gives -1 when no chat with this user exists, and then
                            // the list is left unchanged.
                            val chat = chatList.value[chatIdx]
                            // Builds a new list with one element swapped: with five chats and a
                            // match at index 2, the result has five chats and only index 2 has the
                            // new isMuted. Assigning a new list notifies readers of the state,
                            // which changing the old list in place would not.
                            val updated = chatList.value.toMutableList().apply {
                                set(chatIdx, chat.copy(isMuted = muted))
                            }
                            chatList.value = updated
                        }
                    }
                )
            }
            else -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("用户不存在", color = Color(0xFF999999))
                }
            }
        }
    }
}
