/*
 * Drives ContactsScreen and ForwardScreen against one stub ChatServer, started once for the class
 * and shut down after it. Before each test, three new users are registered through ContactsParty
 * and the local store is emptied. Each test then sets up friendships, requests, groups or messages
 * on the server or through UserRepository, logs in as Alice and shows one screen. It waits for
 * that screen's text before acting, then checks the callback, the server or the local store.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.ComponentActivityRegistered
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.toLocalMessage
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubserver.ChatServer

/**
 * The friends list with its counts and pending badge, and forwarding,
 * through their screens as the route bodies call them, against the server replacement.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ContactsScreensTest {
    /**
     * Order 0 makes this the outer rule, so it is applied before the compose rule starts its
     * activity.
     */
    @get:Rule(order = 0)
    val activityRegistered = ComponentActivityRegistered()

    // Effects are queued on a standard test dispatcher and run on the test thread, as the app runs
    // them on the main thread (their toasts need it).
    @get:Rule(order = 1)
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var party: ContactsParty
    private lateinit var alice: String
    private lateinit var bob: String
    private lateinit var carol: String

    @Before
    fun setUp() {
        party = ContactsParty(server)
        alice = party.register("Alice")
        bob = party.register("Bob")
        carol = party.register("Carol")
        // Registration neither logs out nor clears stored data, so friends kept by an earlier test
        // would otherwise stay in the store and break the friends-list assertion.
        runBlocking { LocalMessageRepository.getInstance(party.context).clearAllLocalData() }
    }

    /**
     * Polls for up to 15 s, matching by substring, so a label only has to contain the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unwraps a repository Result, turning an Error into a failed assertion that carries the
     * server's message.
     */
    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }


    @Test
    fun contacts_listsFriendsGroupsAndPendingBadge_searchesAndOpens() {
        // Bob is Alice's only friend, so the friends header reads (1), and Carol's request below
        // is her only pending one.
        server.makeFriends(alice, bob)
        // Carol must be logged in for the request to come from her; Alice logs in afterwards to
        // own the group and see the screen.
        party.loginAs(carol)
        runBlocking { UserRepository.sendFriendRequest(alice, "hi").ok() }
        party.loginAs(alice)
        runBlocking { UserRepository.createGroup("家人群", emptyList(), "").ok() }
        var opened: User? = null
        compose.setContent { ContactsScreen(onContactClick = { opened = it }) }
        waitForText("我的好友 (1)")
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("(1)").assertExists()
        // One unread pending request shows on the new-friends row.
        compose.onNodeWithText("1").assertExists()

        // zz matches no friend, so the empty-search text appears; Bo then narrows the list to Bob.
        compose.onNode(hasSetTextAction()).performTextReplacement("zz")
        waitForText("未找到匹配的好友")
        compose.onNode(hasSetTextAction()).performTextReplacement("Bo")
        waitForText("Bob")
        compose.onNodeWithText("Bob").performClick()
        compose.waitUntil(5_000) { opened != null }
        assertEquals(bob, opened!!.id)
        // The friends were kept in the local store for the next start.
        assertEquals(listOf(bob), runBlocking { LocalMessageRepository.getInstance(party.context).getAllLocalFriends() }.map { it.id })
    }

    @Test
    fun forward_messageToGroup() {
        // Bob's message goes to Alice directly on the server, and its id is used to find it in her
        // message list.
        server.makeFriends(alice, bob)
        val msgId = server.sendText(bob, alice, "转给大家看看")
        party.loginAs(alice)
        val gid = runBlocking { UserRepository.createGroup("同事群", emptyList(), "").ok() }.id
        // The pair chat's id keys both the listMessages call and the local insert below.
        val chatId = runBlocking { UserRepository.getOrCreateChat(bob).ok() }
        // The message is in the local store, as the chat page keeps it.
        runBlocking {
            val dto = UserRepository.listMessages(chatId).ok().first { it.id == msgId }
            LocalMessageRepository.getInstance(party.context).insertMessage(dto.toLocalMessage(chatId))
        }
        var forwarded = false
        compose.setContent {
            ForwardScreen(messageIds = listOf(msgId), enabled = false, onBack = {}, onForwardSuccess = { forwarded = true })
        }
        waitForText("同事群")
        compose.onNodeWithText("同事群").performClick()
        // Choosing the group and pressing 发送 forwards the stored message, and onForwardSuccess
        // sets the flag the test waits on.
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(10_000) { forwarded }
        // The forward is checked on the server: the group's messages must include the same text.
        assertTrue(runBlocking { UserRepository.listGroupMessages(gid).ok() }.any { it.content == "转给大家看看" })
    }

    companion object {
        /**
         * Shared by every test in the class; setUp adds new users each time instead of resetting
         * the server.
         */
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
