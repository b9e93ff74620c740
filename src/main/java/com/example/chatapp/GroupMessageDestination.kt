/*
 * Resolves the group for the groupId route argument and shows its message screen, translating each
 * screen callback into a navigation route. The lookup falls through the live conversation list,
 * then mockGroupChats, then a new GroupChat built from the id, so only a missing argument leaves
 * nothing to show.
 */
package com.example.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.SessionManager
import com.example.chatapp.ui.screens.GroupMessageScreen

/**
 * 群聊消息页（groupId → groupChat）
 */
class GroupMessageDestination(
    private val groupConvoList: MutableState<List<GroupChatConversation>>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId")
        // 先从会话列表找，找不到则从 MockData 找，再找不到则按 groupId 新建 GroupChat
        val groupChat = groupConvoList.value.find { it.groupChat.id == groupId }?.groupChat
            ?: mockGroupChats.find { it.id == groupId }
            ?: groupId?.let { id ->
                GroupChat(id = id, name = "群聊", ownerId = SessionManager.userId ?: "")
            }

        // groupChat is null only when the groupId argument is absent, and then nothing is
        // composed.
        if (groupChat != null) {
            // The friend detail route gains a source query only when from is non-empty, and
            // multi-forward joins the ids with commas, e.g. ["a","b"] gives forward/a,b/true, the
            // same shape as a single forward.
            GroupMessageScreen(
                group = groupChat,
                onBack = { navController.popBackStack() },
                onGroupDetail = { navController.navigate("group_info/${groupChat.id}") },
                onFriendDetail = { friend, from ->
                    val r = if (from.isNotEmpty()) "friend_detail/${friend.id}?source=$from"
                        else "friend_detail/${friend.id}"
                    navController.navigate(r)
                },
                onGroupCardClick = { gid -> navController.navigate("group_info/$gid") },
                onPostDetail = { postId -> navController.navigate("post_detail/$postId") },
                onForward = { messageId ->
                    navController.navigate("forward/$messageId/true")
                },
                onForwardMulti = { messageIds ->
                    val ids = messageIds.joinToString(",")
                    navController.navigate("forward/$ids/true")
                }
            )
        }
    }
}
