package com.example.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 主页内容 Composable
 * 处理首页 Tab 切换、会话列表管理与跳转
 */
internal class HomeRouteContent(
    private val currentTab: MutableState<String>,
    private val homeRefreshKey: Int,
    private val homeScrollKey: Int,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val chatList: MutableState<List<Chat>>,
    private val context: Context,
    private val groupConvoList: MutableState<List<GroupChatConversation>>
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LaunchedEffect(Unit) { currentTab.value = "home" }
        HomeScreen(
            refreshKey = homeRefreshKey,
            homeScrollKey = homeScrollKey,
            onChatClick = { chat: Chat ->
                val index = chatList.value.indexOfFirst { chat.id == it.id }
                if (index >= 0) {
                    val updatedList = chatList.value.toMutableList()
                    val oldChat = updatedList[index]
                    updatedList[index] = oldChat.copy(unreadCount = 0)
                    chatList.value = updatedList
                }
                val chatId = chat.id
                val ctx = context
                scope.launch {
                    LocalMessageRepository.getInstance(ctx).clearChatUnreadCount(chatId)
                }
                val userId = chat.user.id
                navController.navigate("chat_detail/$userId")
            },
            onGroupChatClick = { groupConvo: GroupChatConversation ->
                val groupChat = groupConvo.groupChat

                val index = groupConvoList.value.indexOfFirst { it.groupChat.id == groupChat.id }
                if (index >= 0) {
                    val updatedList = groupConvoList.value.toMutableList()
                    val old = updatedList[index]
                    updatedList[index] = old.copy(unreadCount = 0)
                    groupConvoList.value = updatedList
                }
                val groupChatId = groupChat.id
                val ctx = context
                scope.launch {
                    LocalMessageRepository.getInstance(ctx).clearGroupChatUnreadCount(groupChatId)
                }
                val groupId = groupChat.id
                navController.navigate("group_detail/$groupId")
            },
            onAddFriend = { navController.navigate("add_friend") },
            onCreateGroup = { navController.navigate("create_group") },
            onNavigateToNearbyPeople = { navController.navigate("nearby_people") },
            onListsChanged = { chats: List<Chat>, convos: List<GroupChatConversation> ->
                chatList.value = chats
                groupConvoList.value = convos
            }
        )
    }
}
