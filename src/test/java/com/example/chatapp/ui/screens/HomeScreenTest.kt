package com.example.chatapp.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.FriendDetailContent
import com.example.chatapp.HomeRouteContent
import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.ImageUploadManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import stubserver.ChatServer

/**
 * The merged conversation list at home, through its route body HomeRouteContent as
 * ChatApp's NavHost reaches it, against the server replacement. Bob writes; Alice reads.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    // Effects are queued on a standard test dispatcher and run on the test (main) thread, as the app
    // runs them on the main thread; a coroutine resumed by a network thread comes back there too.
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        // A screen left mid-load keeps later tests from getting idle: each test ends on empty content.
        hostShown.value = false
        compose.waitForIdle()
        activity?.close()
        party.stopSync()
    }

    private lateinit var party: ChatParty
    private lateinit var nav: NavHostController
    private val currentTab = mutableStateOf("")
    private val refreshKey = mutableIntStateOf(0)
    private val scrollKey = mutableIntStateOf(0)
    private val chatList = mutableStateOf<List<Chat>>(emptyList())
    private val groupConvoList = mutableStateOf<List<GroupChatConversation>>(emptyList())
    private lateinit var groupId: String

    @Before
    fun setUp() {
        party = ChatParty(server).setUp()
        // Bob writes a text, a quoted reply and an image to Alice, and once in a group with her.
        val first = party.send("first from bob")
        party.send("second from bob", quoteId = first)
        val image = java.io.File(party.context.cacheDir, "home.png").apply { writeBytes(ChatDetailScreenTest.PNG) }
        ImageUploadManager.getInstance().startImageUpload(party.context, image, party.chatId, false, false)
        waitForLocal { synchronized(server) { server.chats.getValue(party.chatId).messages.any { it.type == "image" } } }
        groupId = runBlocking {
            val g = (UserRepository.createGroup("Team", listOf(party.aliceId), "") as Result.Success).data
            UserRepository.sendGroupMessage(g.id, "hello team")
            g.id
        }
        party.loginAs(party.aliceId)
        // The app's background sync brings the conversations into the local store.
        party.startSync()
        waitForLocal { it.getAllLocalChats().isNotEmpty() && it.getAllLocalGroupChats().isNotEmpty() }
    }

    private fun showHome() {
        activity = showInActivity {
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            NavHost(nav, startDestination = "home") {
                composable("home") {
                    HomeRouteContent(currentTab, refreshKey.intValue, scrollKey.intValue, scope, nav, chatList, party.context, groupConvoList)(this, it)
                }
                composable("chat_detail/{friendId}", arguments = listOf(navArgument("friendId") { type = NavType.StringType })) {
                    FriendDetailContent(chatList, nav, party.context)(this, it)
                }
                for (route in listOf("group_detail/{groupId}", "add_friend", "create_group", "nearby_people")) {
                    composable(route) { Text("route:$route") }
                }
            }
        }
    }

    private fun waitForLocal(done: suspend (LocalMessageRepository) -> Boolean) = runBlocking {
        val repo = LocalMessageRepository.getInstance(party.context)
        repeat(100) { if (done(repo)) return@runBlocking; kotlinx.coroutines.delay(100) }
        error("local store not synced")
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    private fun localChatUnread() = runBlocking {
        LocalMessageRepository.getInstance(party.context).getAllLocalChats().first { it.chatId == party.chatId }.unreadCount
    }

    // Private and group conversations in one list, with the last message and the unread count.
    @Test
    fun showsMergedListWithUnreadBadges() {
        showHome()
        compose.waitUntilAtLeastOneExists(hasText("[图片]"), 10_000)
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Team").assertExists()
        compose.onNodeWithText("hello team", substring = true).assertExists()
        assertEquals("home", currentTab.value)
        assertEquals(listOf(party.chatId), chatList.value.map { it.id })
        assertEquals(listOf(groupId), groupConvoList.value.map { it.groupChat.id })
    }

    // Opening a private chat clears its unread count and shows the chat.
    @Test
    fun openingPrivateChatClearsUnreadAndShowsIt() {
        showHome()
        compose.waitUntilAtLeastOneExists(hasText("Bob"), 10_000)
        compose.onNodeWithText("Bob").performClick()
        compose.waitUntil(5_000) { route() == "chat_detail/{friendId}" }
        assertEquals(party.bobId, nav.currentBackStackEntry!!.arguments!!.getString("friendId"))
        compose.waitUntilAtLeastOneExists(hasText("first from bob"), 10_000)
        compose.onNodeWithText("second from bob").assertExists()
        compose.waitUntil(5_000) { localChatUnread() == 0 }
    }

    // Opening a group chat clears its unread count and goes to group_detail/{groupId}.
    @Test
    fun openingGroupChatClearsUnreadAndNavigates() {
        showHome()
        compose.waitUntilAtLeastOneExists(hasText("Team"), 10_000)
        // The stand-in group_detail route marks nothing read on the server, so the next background
        // sync would bring the server's count back: the sync stops first.
        party.stopSync()
        compose.onNodeWithText("Team").performClick()
        compose.waitUntil(5_000) { route() == "group_detail/{groupId}" }
        assertEquals(groupId, nav.currentBackStackEntry!!.arguments!!.getString("groupId"))
        compose.waitUntil(5_000) {
            runBlocking { LocalMessageRepository.getInstance(party.context).getAllLocalGroupChats().first { it.groupId == groupId }.unreadCount } == 0
        }
    }

    // The "+" menu leads to add friend, create group and nearby people.
    @Test
    fun plusMenuOpensItsThreeScreens() {
        showHome()
        for ((label, target) in listOf("加好友/群" to "add_friend", "创建群聊" to "create_group", "附近的人" to "nearby_people")) {
            compose.onNodeWithContentDescription("更多功能").performClick()
            compose.onNodeWithText(label).performClick()
            compose.waitUntil(5_000) { route() == target }
            compose.runOnUiThread { nav.popBackStack() }
            compose.waitUntil(5_000) { route() == "home" }
        }
    }

    // A message that arrived meanwhile shows after coming back (the refresh key changes).
    @Test
    fun refreshesWhenComingBack() {
        showHome()
        compose.waitUntilAtLeastOneExists(hasText("[图片]"), 10_000)
        party.loginAs(party.bobId)
        party.send("while you were away")
        party.loginAs(party.aliceId)
        party.startSync()
        waitForLocal { repo -> repo.getAllLocalChats().any { it.lastMessage == "while you were away" } }
        refreshKey.intValue++
        compose.waitUntilAtLeastOneExists(hasText("while you were away"), 10_000)
    }

    companion object {
        lateinit var server: ChatServer

        @BeforeClass @JvmStatic
        fun startServer() { server = ChatServer().start() }

        @AfterClass @JvmStatic
        fun stopServer() { server.shutdown() }
    }
}
