/*
 * Shows one friend request, which arrives as URL-encoded JSON in the back-stack entry, and after
 * an action on it resyncs chats from the server into local storage. The argument is decoded into a
 * FriendRequestDTO. A parsed request renders the screen, and a failed parse leaves the
 * destination. When an action completes, the route pops back, calls refreshUnreadRequests, then in
 * the supplied scope pulls the server chat list, creates or updates local chats and messages, and
 * finally bumps homeRefreshKey.
 */
package com.example.chatapp

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.deduplicateAndInsert
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.ChatConversationDTO
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.ui.screens.FriendRequestDetailScreen
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FriendRequestDetailRoute(
    private val navController: NavHostController,
    private val refreshUnreadRequests: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val homeRefreshKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument falls back to an empty string. Any exception from decoding or parsing
        // yields null, so bad input ends in the pop branch instead of crashing.
        val json = backStackEntry.arguments?.getString("json") ?: ""
        val dto: FriendRequestDTO? = try {
            Gson().fromJson(Uri.decode(json), FriendRequestDTO::class.java)
        } catch (_: Exception) { null }

        if (dto != null) {
            FriendRequestDetailScreen(
                request = dto,
                onBack = { navController.popBackStack() },
                onActionDone = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                    // Sync chats from the server directly, then refresh the home screen
                    scope.launch {
                        val repo = LocalMessageRepository.getInstance(context)
                        // If listing chats fails, nothing is synced, but homeRefreshKey is still
                        // incremented below.
                        val convResult = UserRepository.listChats()
                        if (convResult is Result.Success) {
                            val localChats = repo.getAllLocalChatsIncludeHidden()
                            // Hidden chats are included and indexed by chatId, so each server
                            // conversation is matched with one lookup. A hidden chat is therefore
                            // not treated as missing and recreated.
                            val localChatMap = localChats.associateBy { it.chatId }
                            for (conv in convResult.data) {
                                // Skips conversations that have no target or whose target is the
                                // signed-in user.
                                if (conv.target_id.isEmpty() || conv.target_id == SessionManager.userId) continue
                                val localChat = localChatMap[conv.id]
                                // The conversation is unknown locally, so a chat row is built from
                                // the server fields before its messages are fetched and merged.
                                if (localChat == null) {
                                    val newLocalChat = com.example.chatapp.data.local.entity.LocalChat(
                                        chatId = conv.id,
                                        targetId = conv.target_id,
                                        targetName = conv.target_name,
                                        targetAvatar = conv.target_avatar,
                                        lastMessage = conv.last_message,
                                        lastTime = conv.last_time,
                                        unreadCount = conv.unread_count,
                                        isMuted = conv.is_muted
                                    )
                                    repo.ensureChatExists(newLocalChat)
                                    val msgResult = UserRepository.listMessages(conv.id)
                                    // A failed message fetch is ignored; the chat row already
                                    // exists and the loop moves on.
                                    if (msgResult is Result.Success) {
                                        repo.deduplicateAndInsert(conv.id, msgResult.data)
                                    }
                                } else {
                                    // For a known chat, the unread count always comes from the
                                    // server. Messages are refetched only when the last-message
                                    // text differs. For example, local "hi" against server "ok"
                                    // triggers an update and a fetch, while equal text skips the
                                    // network call.
                                    repo.syncUnreadCount(conv.id, conv.unread_count)
                                    if (localChat.lastMessage != conv.last_message) {
                                        repo.updateChatLastMessage(conv.id, conv.last_message, conv.last_time, 0)
                                        val msgResult = UserRepository.listMessages(conv.id)
                                        if (msgResult is Result.Success) {
                                            repo.deduplicateAndInsert(conv.id, msgResult.data)
                                        }
                                    }
                                }
                            }
                        }
                        // Runs after the whole loop, whether or not the sync succeeded, so
                        // anything reading this state can reload from the updated local data.
                        homeRefreshKey.value += 1
                    }
                },
                onChatOpened = {
                    navController.popBackStack()
                    refreshUnreadRequests()
                }
            )
        } else {
            // The pop runs inside a LaunchedEffect keyed on the entry, so it happens once as a
            // side effect rather than during every recomposition.
            LaunchedEffect(backStackEntry) {
                navController.popBackStack()
            }
        }
    }
}
