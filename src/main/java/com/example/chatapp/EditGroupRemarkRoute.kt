/*
 * Builds the navigation destination for editing a group chat's remark, plus a mapper from server
 * group conversations to list items. The route loads the current remark into local Compose state
 * and falls back to the in-memory mock groups when the request does not succeed. On save it
 * updates the mock group and the shared conversation list at once, then sends the change to the
 * server in the injected scope. After a successful update it reloads conversations and bumps the
 * home refresh key, and in every outcome it returns to home with the back stack cleared.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.mockGroupChats
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupConversationDTO
import com.example.chatapp.ui.screens.EditGroupRemarkScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 编辑群聊备注页
internal class EditGroupRemarkRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val groupConvoList: MutableState<List<GroupChatConversation>>,
    private val context: Context,
    private val homeRefreshKey: MutableState<Int>
) {
    /**
     * Renders nothing when the groupId argument is missing.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId")
        if (groupId != null) {
            // Starts empty, so the screen shows a blank remark until the fetch completes; a null
            // remark from either source also becomes an empty string.
            var currentName by remember { mutableStateOf("") }
            // Keyed on groupId, so the remark is fetched again only when the id changes, not on
            // every recomposition.
            LaunchedEffect(groupId) {
                val groupDetail = UserRepository.getGroupDetail(groupId)
                if (groupDetail is Result.Success) {
                    val group = groupDetail.data
                    currentName = group.remark ?: ""
                } else {
                    // Any non-success result falls back to the mock group with the same id; if
                    // none matches, the remark stays empty.
                    val group = mockGroupChats.find { it.id == groupId }
                    currentName = group?.remark ?: ""
                }
            }
            EditGroupRemarkScreen(
                groupId = groupId,
                currentRemark = currentName,
                onBack = { navController.popBackStack() },
                onSave = { newValue ->
                    val groupIndex = mockGroupChats.indexOfFirst { it.id == groupId }
                    if (groupIndex >= 0) {
                        val group = mockGroupChats[groupIndex]
                        mockGroupChats[groupIndex] = group.copy(remark = newValue)
                    }
                    
                    val currentList = groupConvoList.value.toMutableList()
                    val convoIndex = currentList.indexOfFirst { it.groupChat.id == groupId }
                    if (convoIndex >= 0) {
                        // Only the matching conversation is swapped, and a new list is assigned so
                        // observers of the state recompose before the network call returns.
                        val convo = currentList[convoIndex]
                        val updatedGroupChat = convo.groupChat.copy(remark = newValue)
                        val updatedConvo = convo.copy(groupChat = updatedGroupChat)
                        val mutableList = groupConvoList.value.toMutableList()
                        mutableList[convoIndex] = updatedConvo
                        groupConvoList.value = mutableList
                    }
                    
                    scope.launch {
                        val result = UserRepository.updateGroupRemark(groupId, newValue)
                        if (result is Result.Success) {
                            val refreshed = UserRepository.getConversations()
                            if (refreshed is Result.Success) {
                                val conversationDTOs = refreshed.data
                                // On success the server list replaces the locally edited one.
                                val groupChatList = conversationDTOs.map { it.toGroupChatConversation() }
                                groupConvoList.value = groupChatList
                            }
                            // Incremented after a successful update even if the conversation
                            // reload fails, so the home screen still sees a change.
                            homeRefreshKey.value++
                        }
                        // Reached whether or not the update succeeded; popUpTo(0) clears the whole
                        // back stack so home becomes the only entry.
                        navController.navigate("home") {
                            popUpTo(0)
                        }
                    }
                }
            )
        }
    }
}

/** 服务端群会话 -> 列表里的群会话 */
internal fun GroupConversationDTO.toGroupChatConversation() = GroupChatConversation(
    groupChat = GroupChat(id = id, name = name, ownerId = owner_id, admins = admins, memberCount = member_count, announcement = announcement, avatar = avatar, remark = remark),
    lastMessage = last_message,
    lastTime = last_time,
    unreadCount = unread_count,
    isPinned = is_pinned,
    isMuted = is_muted
)
