package com.example.chatapp.ui.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.FriendDetailComposable
import com.example.chatapp.FriendEditDestination
import com.example.chatapp.MainActivity
import com.example.chatapp.data.Chat
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubserver.ChatServer

/**
 * A user's profile at friend_detail/{userId}?source={source} and the friend settings page at
 * friend_edit/{userId}, against the server replacement: once through
 * MainActivity (login, the contacts tab, a friend), otherwise through the route bodies as ChatApp's
 * NavHost reaches them. Alice is logged in; Bob is her friend; Carol is a stranger.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class FriendDetailScreenTest {
    @get:Rule
    // Effects are queued on a standard test dispatcher and run on the test (main) thread, as the app
    // runs them on the main thread; a coroutine resumed by a network thread comes back there too.
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var alice: String
    private lateinit var bob: String
    private lateinit var carol: String
    private val phones = HashMap<String, String>()

    private var activity: ActivityController<ComponentActivity>? = null
    private var main: ActivityController<MainActivity>? = null
    private var service: ServiceController<MessagePollingService>? = null
    private var bobSocket: WebSocket? = null
    private lateinit var nav: NavHostController
    private val chatList = mutableStateOf<List<Chat>>(emptyList())
    private val homeRefreshKey = mutableStateOf(0)

    @Before
    fun setUp() {
        SessionManager.init(context)
        SessionManager.clear()
        ApiClient.baseUrl = server.baseUrl
        runBlocking { LocalMessageRepository.getInstance(context).clearAllLocalData() }
        alice = addUser("Alice")
        bob = addUser("Bob")
        carol = addUser("Carol")
        server.makeFriends(alice, bob)
        server.memberOnlyChat = false
    }

    @After
    fun tearDown() {
        // A screen left mid-load keeps later tests from getting idle: each test ends on empty content.
        hostShown.value = false
        compose.waitForIdle()
        activity?.close()
        main?.let {
            it.get().setContentView(android.view.View(it.get()))
            it.pause().stop().destroy()
        }
        service?.destroy()
        com.example.chatapp.data.RecallManager.getInstance(context).stopPolling()
        bobSocket?.cancel()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun addUser(name: String): String {
        val phone = "13" + System.nanoTime().toString().takeLast(9)
        return server.addUser(name, phone, PASSWORD).also { phones[it] = phone }
    }

    private fun loginAs(userId: String) = runBlocking {
        (UserRepository.login(phones.getValue(userId), PASSWORD, false) as? Result.Error)?.let { error(it.message) }
        Unit
    }

    /** Shows the profile of [userId] as Alice. */
    private fun openProfile(userId: String, source: String = "") {
        loginAs(alice)
        activity = showInActivity {
            nav = rememberNavController()
            NavHost(nav, startDestination = "root") {
                composable("root") { Text("route:root") }
                composable("friend_detail/{userId}?source={source}", arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("source") { type = NavType.StringType; nullable = true }
                )) { with(FriendDetailComposable(nav, chatList)) { Content(it) } }
                composable("friend_edit/{userId}", arguments = listOf(navArgument("userId") { type = NavType.StringType })) {
                    FriendEditDestination(nav, chatList, homeRefreshKey)(this, it)
                }
            }
        }
        requestsBefore = requests.requestCount
        compose.runOnIdle { nav.navigate("friend_detail/$userId" + if (source.isEmpty()) "" else "?source=$source") }
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitUntil { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring = substring)
    }

    // The main looper is run while waiting: the sync service hands its events to it.
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); condition() }

    private val requests = ChatServer::class.java.getDeclaredField("mws").apply { isAccessible = true }
        .get(server) as okhttp3.mockwebserver.MockWebServer
    private var requestsBefore = 0

    /** The app's own HTTP client's dispatcher, read when asked. */
    private val http get() = (ApiClient::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.get(ApiClient) as OkHttpClient).dispatcher

    /**
     * Waits for [title], then until the page's [calls] requests since [requestsBefore] are answered: the
     * profile loads the user and the contacts, then loads twice (its first effect and the resume
     * observer), and a load answered after a toggle would set it back.
     */
    private fun ready(title: String, calls: Int = 6) {
        waitFor(title)
        waitUntil { requests.requestCount >= requestsBefore + calls && http.runningCallsCount() == 0 }
        compose.waitForIdle()
    }

    /** Until the page's pending effects have run and their requests are answered: a load answered late resets the status. */
    private fun settle() {
        repeat(2) {
            compose.waitForIdle()
            waitUntil { http.runningCallsCount() == 0 && http.queuedCallsCount() == 0 }
        }
        compose.waitForIdle()
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    /** The profile's switches: 置顶聊天 then 消息免打扰. */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private fun blocked(by: String, id: String) = synchronized(server) { id in server.users.getValue(by).blocked }

    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    // Through MainActivity: Alice logs in and opens the contacts tab; Bob moves
    // ahead of Anna as soon as he comes online. His profile shows him online, and "发消息" opens their chat.
    @Test
    fun mainActivity_contactsTab_friendProfile_liveStatus_sendMessage() {
        val anna = addUser("Anna")
        server.makeFriends(alice, anna)
        server.sendText(bob, alice, "在吗")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("手机号登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phones.getValue(alice))
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(PASSWORD)
        compose.onAllNodesWithText("登录")[0].performClick()
        waitFor("通讯录")
        // The app asked for its sync service once logged in: it starts, as Android would start it.
        var started: android.content.Intent? = null
        waitUntil {
            started = generateSequence { shadowOf(context).nextStartedService }
                .firstOrNull { it.component?.className == MessagePollingService::class.java.name }
            started != null
        }
        service = Robolectric.buildService(MessagePollingService::class.java, started).create().startCommand(0, 1)
        waitUntil { synchronized(server) { server.sockets[alice].orEmpty().isNotEmpty() } }

        compose.onNodeWithText("通讯录").performClick()
        waitFor("Bob")
        fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Anna") < top("Bob"))
        settle()
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(server.baseUrl.replace("http", "ws") + "ws/connect?user_id=$bob&token=${server.tokenFor(bob)}").build(),
            object : WebSocketListener() {}
        )
        waitUntil { top("Bob") < top("Anna") }

        compose.onNodeWithText("Bob").performClick()
        waitFor("好友资料")
        compose.onNodeWithText("在线").assertExists()
        // Back on the contacts tab the live status still arrives: Bob going offline moves him behind Anna again.
        compose.runOnIdle { main!!.get().onBackPressedDispatcher.onBackPressed() }
        waitFor("Anna")
        bobSocket!!.close(1000, null)
        waitUntil { top("Anna") < top("Bob") }
        compose.onNodeWithText("Bob").performClick()
        waitFor("好友资料")

        compose.onNodeWithText("发消息").performScrollTo().performClick()
        waitFor("在吗")
        compose.onNodeWithText("好友资料").assertDoesNotExist()
    }

    // A stranger: Carol's profile offers no chat; asking to add her sends a
    // request with the source it was opened with, and the button then says it is pending.
    @Test
    fun strangerProfile_addAsFriend_requestPending() {
        openProfile(carol, source = "id")
        ready("用户资料")
        compose.onNodeWithText("用户ID").assertExists()
        compose.onNodeWithText("发消息").assertDoesNotExist()
        compose.onNode(hasContentDescription("更多")).assertDoesNotExist()
        compose.onNodeWithText("申请添加好友").performScrollTo().performClick()
        waitFor("已申请添加好友")
        val req = synchronized(server) { server.friendRequests.single { it.from == alice && it.to == carol } }
        assertEquals("pending", req.status)
        assertEquals("id", req.source)
        assertEquals("你好，我是Alice", req.message)
    }

    // The immediate branch: Carol needs no verification, so the request makes them friends at
    // once and the page turns into a friend's profile with their chat open.
    @Test
    fun strangerWithoutVerification_becomesFriendAtOnce() {
        synchronized(server) { server.users.getValue(carol).settings["require_friend_verification"] = false }
        openProfile(carol)
        ready("申请添加好友")
        compose.onNodeWithText("申请添加好友").performScrollTo().performClick()
        waitFor("好友资料")
        waitFor("发消息")
        assertTrue(synchronized(server) { carol in server.users.getValue(alice).friends })
    }

    // A rejected request locks re-applying for 24 hours from when it was made.
    @Test
    fun strangerWhoRejected_lockedFor24Hours() {
        loginAs(alice)
        runBlocking { UserRepository.sendFriendRequest(carol, "hi").ok() }
        synchronized(server) { server.friendRequests.single { it.from == alice && it.to == carol }.status = "rejected" }
        openProfile(carol)
        waitFor("已拒绝，24小时后可再次申请")
    }

    // Oneself: "我的资料" from the own profile, with no add, blacklist or edit actions.
    @Test
    fun ownProfile() {
        openProfile(alice)
        waitFor("我的资料")
        compose.onNodeWithText("Alice").assertExists()
        compose.onNodeWithText("申请添加好友").assertDoesNotExist()
        compose.onNodeWithText("加入黑名单").assertDoesNotExist()
        compose.onNode(hasContentDescription("更多")).assertDoesNotExist()
    }

    // Pinning the chat from the profile pins it on the server.
    @Test
    fun pinChat() {
        openProfile(bob)
        ready("好友资料")
        switch(0).performClick()
        waitUntil { synchronized(server) { server.chats.values.single { it.a == alice || it.b == alice }.side(alice).pinned } }
        waitUntil { compose.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        switch(0).assertIsOn()
    }

    // Muting sets it on the server, in the local store and in the shared chat list.
    @Test
    fun muteChat() {
        val chatId = synchronized(server) { server.chats.values.single { it.a == alice || it.b == alice }.id }
        runBlocking {
            LocalMessageRepository.getInstance(context).ensureChatExists(
                com.example.chatapp.data.local.entity.LocalChat(chatId, bob, "Bob", "", "", "")
            )
        }
        chatList.value = listOf(Chat(chatId, com.example.chatapp.data.User(id = bob, name = "Bob", avatar = "", ""), "", ""))
        openProfile(bob)
        ready("好友资料")
        switch(1).performClick()
        waitUntil { synchronized(server) { server.chats.getValue(chatId).side(alice).muted } }
        waitUntil { chatList.value.single().isMuted }
        waitUntil { runBlocking { LocalMessageRepository.getInstance(context).getAllLocalChats() }.single().isMuted }
    }

    // Clearing the history clears Alice's side on the server and her stored messages.
    @Test
    fun clearHistory() {
        val msgId = server.sendText(bob, alice, "旧消息")
        loginAs(alice)
        val chatId = runBlocking { UserRepository.getOrCreateChat(bob).ok() }
        val repo = LocalMessageRepository.getInstance(context)
        runBlocking {
            val dto = UserRepository.listMessages(chatId).ok().single { it.id == msgId }
            repo.insertMessage(dto.toLocalMessage(chatId))
        }
        openProfile(bob)
        ready("好友资料")
        compose.onNodeWithText("清空消息").performScrollTo().performClick()
        compose.onNodeWithText("清空").performClick()
        waitUntil { runBlocking { repo.getMessagesByChatId(chatId) }.isEmpty() }
        assertTrue(runBlocking { UserRepository.listMessages(chatId).ok() }.isEmpty())
    }

    // Alice blacklists the stranger Carol from her profile (after confirming), and Carol's
    // message is refused as the server says; taking her off the blacklist lets it through again.
    @Test
    fun blacklistAndUnblacklistStranger() {
        openProfile(carol)
        ready("加入黑名单")
        compose.onNodeWithText("加入黑名单").performScrollTo().performClick()
        compose.onNodeWithText("确定").performClick()
        waitUntil { blocked(alice, carol) }
        waitFor("移出黑名单")
        val refused = runCatching { server.sendText(carol, alice, "你好") }.exceptionOrNull()
        assertEquals("消息已发出，但被对方拒收了", refused?.message)

        compose.onNodeWithText("移出黑名单").performScrollTo().performClick()
        waitUntil { !blocked(alice, carol) }
        waitFor("加入黑名单")
        server.sendText(carol, alice, "你好")
    }

    // The remark saved on the edit page reaches the server and the chat list, and the
    // profile shows it with the nickname below.
    @Test
    fun editRemark() {
        val chatId = synchronized(server) { server.chats.values.single { it.a == alice || it.b == alice }.id }
        chatList.value = listOf(Chat(chatId, com.example.chatapp.data.User(id = bob, name = "Bob", avatar = "", ""), "", ""))
        openProfile(bob)
        ready("好友资料")
        requestsBefore = requests.requestCount
        compose.onNode(hasContentDescription("更多")).performClick()
        ready("好友设置", calls = 2)
        compose.onNode(hasSetTextAction()).performTextReplacement("老同学")
        compose.onNodeWithText("保存").performClick()
        waitFor("昵称：Bob")
        compose.onNodeWithText("老同学").assertExists()
        assertEquals("老同学", synchronized(server) { server.users.getValue(alice).remarks[bob] })
        assertEquals("老同学", chatList.value.single().user.name)
    }

    // The blacklist switch on the edit page asks first, then blacklists Bob: his message to
    // Alice, sent from the app, is refused as the server says. Switching it off takes him off.
    @Test
    fun editPage_blacklistSwitch() {
        openProfile(bob)
        ready("好友资料")
        requestsBefore = requests.requestCount
        compose.onNode(hasContentDescription("更多")).performClick()
        ready("好友设置", calls = 2)
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("确定").performClick()
        waitUntil { blocked(alice, bob) }
        waitUntil { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }

        loginAs(bob)
        val chatId = runBlocking { UserRepository.getOrCreateChat(alice).ok() }
        val sent = runBlocking { sendChatMessage(chatId, "还在吗", null) }
        assertEquals("消息已发出，但被对方拒收了", (sent as Result.Error).message)

        loginAs(alice)
        compose.onNode(isToggleable()).performClick()
        waitUntil { !blocked(alice, bob) }
    }

    // Deleting Bob on the edit page ends the friendship on the server, drops him from the
    // local store and leaves both his pages.
    @Test
    fun deleteFriend() {
        runBlocking {
            LocalMessageRepository.getInstance(context).saveFriends(
                listOf(com.example.chatapp.data.local.entity.LocalFriend(bob, "Bob", "", "", ""))
            )
        }
        openProfile(bob)
        ready("好友资料")
        compose.onNode(hasContentDescription("更多")).performClick()
        waitFor("删除好友").performClick()
        compose.onNodeWithText("删除").performClick()
        waitUntil { synchronized(server) { bob !in server.users.getValue(alice).friends } }
        waitUntil { route() == "root" }
        assertTrue(runBlocking { LocalMessageRepository.getInstance(context).getAllLocalFriends() }.isEmpty())
    }

    /** Alice shares Bob's card from his profile to her new group 家人群; returns the group's id. */
    private fun shareBobsCardToAGroup(): String {
        loginAs(alice)
        val gid = runBlocking { UserRepository.createGroup("家人群", listOf(carol), "").ok() }.id
        openProfile(bob)
        ready("好友资料")
        compose.onNodeWithText("分享名片").performScrollTo().performClick()
        waitFor("家人群").performClick()
        compose.onNodeWithText("确定").performClick()
        return gid
    }

    // Bob's card shared from his profile to a group arrives there as a card message.
    @Test
    fun shareCardToGroup() {
        val gid = shareBobsCardToAGroup()
        waitUntil { synchronized(server) { server.groups.getValue(gid).messages.any { it.cardId == bob } } }
        waitUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "名片发送成功" }
    }

    // Card sharing is member-gated: with chat for members only, a non-member gets the membership dialog
    // and no card is sent.
    @Test
    fun shareCard_memberOnly_asksForMembership() {
        server.memberOnlyChat = true
        val gid = shareBobsCardToAGroup()
        waitFor("会员专属")
        assertTrue(synchronized(server) { server.groups.getValue(gid).messages.none { it.cardId == bob } })
    }

    companion object {
        private const val PASSWORD = "pass1234"
        private lateinit var server: ChatServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ChatServer().start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.shutdown()
        }
    }
}
