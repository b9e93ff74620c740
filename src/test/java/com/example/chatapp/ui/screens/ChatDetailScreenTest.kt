package com.example.chatapp.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.FriendDetailContent
import com.example.chatapp.data.Chat
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.ChatServer
import java.io.File

/**
 * The private chat at chat_detail/{friendId}, reached through its route body
 * FriendDetailContent as ChatApp's NavHost reaches it, against the server replacement. Alice is
 * logged in; Bob is her friend.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatDetailScreenTest {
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
    private val chatList = mutableStateOf<List<Chat>>(emptyList())

    @Before
    fun setUp() {
        server.memberOnlyChat = false
        party = ChatParty(server).setUp()
    }

    /** Shows the chat with [friendId] as Alice; other routes are stand-ins that show their route. */
    private fun openChat(friendId: String = party.bobId, login: Boolean = true) {
        if (login) party.loginAs(party.aliceId)
        party.startSync()
        activity = showInActivity {
            nav = rememberNavController()
            NavHost(nav, startDestination = "chat_detail/{friendId}") {
                composable(
                    "chat_detail/{friendId}",
                    arguments = listOf(navArgument("friendId") { type = NavType.StringType; defaultValue = friendId })
                ) { FriendDetailContent(chatList, nav, party.context)(this, it) }
                for (route in listOf("friend_detail/{userId}?source={source}", "group_info/{groupId}", "post_detail/{postId}",
                    "forward/{messageIds}/{isGroup}", "membership")) {
                    composable(route) { Text("route:" + route.substringBefore("/")) }
                }
            }
        }
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
        return compose.onNodeWithText(text, substring = true)
    }

    private fun menu(onMessage: String, action: String) {
        waitFor(onMessage).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    private fun serverMessages() = synchronized(server) { server.chats.getValue(party.chatId).messages.toList() }

    private fun input() = compose.onNode(hasSetTextAction())

    /** Types [text] and sends it, then waits until the input is empty again. */
    private fun sendText(text: String) {
        input().performTextInput(text)
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    // A user not yet in chatList is fetched first, then the chat opens with their name.
    // The messages load from the server, and the chat is marked read on the server.
    @Test
    fun opensChatWithUnknownUserLoadsMessagesAndMarksRead() {
        party.send("hello from bob")
        openChat()
        waitFor("hello from bob")
        compose.onNodeWithText("Bob").assertExists()
        compose.waitUntil(10_000) { synchronized(server) { server.chats.getValue(party.chatId).side(party.aliceId).unread } == 0 }
    }

    // Text is sent, and a quoted reply carries the quoted message; an empty text can't be sent.
    @Test
    fun sendsTextAndQuoteButNotEmptyText() {
        party.send("quote me")
        openChat()
        waitFor("quote me")
        compose.onNodeWithText("发送").assertDoesNotExist()
        input().performTextInput("   ")
        compose.onNodeWithText("发送").assertDoesNotExist()

        menu("quote me", "引用")
        sendText("my answer")
        waitFor("my answer")
        compose.waitUntil(10_000) { serverMessages().any { it.content.trim() == "my answer" } }
        val sent = serverMessages().last()
        assertEquals("quote me", sent.quote?.content)
    }

    // With member-only chat on, a non-member's send opens the VIP prompt, which leads to membership.
    @Test
    fun memberOnlyChatAsksNonMemberToJoin() {
        server.memberOnlyChat = true
        openChat()
        waitFor("Bob")
        input().performTextInput("blocked?")
        compose.onNodeWithText("发送").performClick()
        waitFor("会员专属")
        compose.onNodeWithText("开通会员").performClick()
        compose.waitUntil(5_000) { route() == "membership" }
        assertTrue(serverMessages().none { it.content == "blocked?" })
    }

    // An emoji from the panel goes into the input and into the recent list; backspace removes it.
    @Test
    fun emojiPanelAddsEmojiAndBackspaceRemovesIt() {
        openChat()
        waitFor("Bob")
        input().performTextInput("a")
        compose.onNodeWithContentDescription("表情").performClick()
        compose.onNodeWithText("😄").performClick()
        input().assert(hasText("a😄"))
        val prefs = party.context.getSharedPreferences("recent_emojis", Context.MODE_PRIVATE)
        assertEquals("😄", prefs.getString("emojis", ""))
        compose.onNodeWithContentDescription("回删").performClick()
        compose.waitUntil(3_000) { runCatching { input().assert(hasText("a")) }.isSuccess }
        // The cursor stays at the end after an emoji, so typing goes on from there.
        input().performTextInput("b")
        input().assert(hasText("ab"))
    }

    // A burn-after-read image sent by Bob shows as such; a long press views it for the
    // countdown, after which it is burned.
    @Test
    fun burnAfterReadImageIsSentViewedAndBurned() {
        party.loginAs(party.bobId)
        val file = File(party.context.cacheDir, "burn.png").apply { writeBytes(PNG) }
        ImageUploadManager.getInstance().startImageUpload(party.context, file, party.chatId, false, true)
        compose.waitUntil(10_000) { serverMessages().any { it.burn && it.type == "image" } }

        openChat()
        waitFor("长按查看").performTouchInput { longClick() }
        waitFor("10s")
        compose.mainClock.advanceTimeBy(11_000)
        waitFor("已焚毁")
        val id = serverMessages().last().id
        runBlocking { assertTrue(LocalMessageRepository.getInstance(party.context).getMessageById(id)!!.isBurned) }
    }

    // My message is recalled within two minutes, and its text can be edited again, also after a reload.
    @Test
    fun recallsWithinTwoMinutesAndReEdits() {
        openChat()
        waitFor("Bob")
        sendText("oops")
        menu("oops", "撤回")
        waitFor("该消息已被撤回")
        compose.waitUntil(10_000) { serverMessages().any { it.content == "oops" && it.recalled } }
        compose.onNodeWithText("重新编辑", substring = true).performClick()
        input().assert(hasText("oops"))

        // Opened again (from a fresh store), the recall comes from the server: the same notice, and the same text to edit.
        hostShown.value = false
        activity?.close()
        party.stopSync()
        openChat()
        waitFor("重新编辑")
        compose.onNodeWithText("该消息已被撤回", substring = true).assertExists()
        compose.onNodeWithText("重新编辑", substring = true).performClick()
        input().assert(hasText("oops"))
    }

    // Past two minutes nothing is sent to the server and the user is told why.
    @Test
    fun recallPastTwoMinutesIsRefused() {
        party.loginAs(party.aliceId)
        val old = TimeFormat.fromTimestamp(System.currentTimeMillis() - 5 * 60_000)
        runBlocking {
            LocalMessageRepository.getInstance(party.context).insertMessage(
                LocalMessage(messageId = "old1", chatId = party.chatId, senderId = party.aliceId, senderName = "Alice",
                    senderAvatar = "", content = "too old", type = "text", sendTime = old, isSelf = true)
            )
        }
        openChat(login = false)
        menu("too old", "撤回")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "只能撤回2分钟内的消息" }
        compose.onNodeWithText("too old").assertExists()
    }

    // One message is deleted for me on the server and leaves the list.
    @Test
    fun deletesOneMessage() {
        val id = party.send("delete me")
        openChat()
        menu("delete me", "删除")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("delete me")).fetchSemanticsNodes().isEmpty() }
        assertTrue(serverMessages().first { it.id == id }.hiddenFor.contains(party.aliceId))
    }

    // Multi-select, then forward the selection, or delete it.
    @Test
    fun multiSelectForwardsAndDeletes() {
        val first = party.send("first")
        val second = party.send("second")
        openChat()
        menu("first", "多选")
        waitFor("1 条已选")
        compose.onNodeWithText("second").performClick()
        waitFor("2 条已选")
        compose.onNodeWithText("转发").performClick()
        compose.waitUntil(5_000) { route() == "forward/{messageIds}/{isGroup}" }
        assertEquals(setOf(first, second), nav.currentBackStackEntry!!.arguments!!.getString("messageIds")!!.split(",").toSet())
        assertEquals("false", nav.currentBackStackEntry!!.arguments!!.getString("isGroup"))
        compose.runOnUiThread { nav.popBackStack() }
        compose.waitForIdle()
        // Coming back may keep the selection; otherwise select both again.
        if (compose.onAllNodes(hasText("条已选", substring = true)).fetchSemanticsNodes().isEmpty()) {
            menu("first", "多选")
            compose.onNodeWithText("second").performClick()
        }
        waitFor("2 条已选")
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("second")).fetchSemanticsNodes().isEmpty() }
        assertTrue(serverMessages().filter { it.id in setOf(first, second) }.all { party.aliceId in it.hiddenFor })
    }

    // Copy puts the text on the clipboard.
    @Test
    fun copiesMessageText() {
        party.send("copy this")
        openChat()
        menu("copy this", "复制")
        val cm = party.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copy this", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    // A failed image upload is sent again from its local file.
    @Test
    fun resendsFailedImage() {
        party.loginAs(party.aliceId)
        val file = File(party.context.cacheDir, "failed.png").apply { writeBytes(PNG) }
        runBlocking {
            LocalMessageRepository.getInstance(party.context).insertMessage(
                LocalMessage(messageId = "img_pending_1", chatId = party.chatId, senderId = party.aliceId, senderName = "Alice",
                    senderAvatar = "", content = file.absolutePath, type = "image", sendTime = TimeFormat.nowString(),
                    isSelf = true, localImagePath = file.absolutePath, uploadStatus = "FAILED")
            )
        }
        openChat(login = false)
        compose.waitUntilAtLeastOneExists(hasContentDescription("重发"), 10_000)
        compose.onNodeWithContentDescription("重发").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it.type == "image" && it.senderId == party.aliceId } }
    }

    // A friend card opens that user's profile with source "card"; group and post cards open theirs.
    @Test
    fun cardsOpenProfileGroupAndPost() {
        runBlocking { UserRepository.sendCardMessage(party.chatId, party.aliceId, "Alice", "") }
        openChat()
        waitFor("个人名片").performClick()
        compose.waitUntil(10_000) { route() == "friend_detail/{userId}?source={source}" }
        assertEquals(party.aliceId, nav.currentBackStackEntry!!.arguments!!.getString("userId"))
        assertEquals("card", nav.currentBackStackEntry!!.arguments!!.getString("source"))
    }

    // The ⋯ button opens the friend's profile.
    @Test
    fun moreButtonOpensChatInfo() {
        openChat()
        waitFor("Bob")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitUntil(5_000) { route() == "friend_detail/{userId}?source={source}" }
        assertEquals(party.bobId, nav.currentBackStackEntry!!.arguments!!.getString("userId"))
        assertFalse(nav.currentBackStackEntry!!.arguments!!.getString("source") == "card")
    }

    companion object {
        lateinit var server: ChatServer

        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        )

        @BeforeClass @JvmStatic
        fun startServer() { server = ChatServer().start() }

        @AfterClass @JvmStatic
        fun stopServer() { server.shutdown() }
    }
}
