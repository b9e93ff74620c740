/*
 * Tests the add-friend screen by hosting it directly with setContent, against one ChatServer
 * shared by the class. Each test registers fresh users through ContactsParty and logs in as the
 * searcher. It then types a user id, a group id or part of a nickname, and taps the card that
 * echoes the query to run the search. Results are checked on screen by waiting for text. The
 * server-side outcome is read back through UserRepository after switching the login to the other
 * party. The onUserSelected callback writes into selected, which the first test polls to learn
 * that sending has finished.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.ComponentActivityRegistered
import com.example.chatapp.data.User
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubserver.ChatServer

/**
 * Searching users and groups and sending a request with a message, through AddFriendScreen
 * as AddFriendRoute calls it, against the server replacement.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AddFriendScreenTest {
    /**
     * Ordered to apply before the compose rule (0 before 1), so whatever it sets up is in place
     * when the compose rule starts its activity.
     */
    @get:Rule(order = 0)
    val activityRegistered = ComponentActivityRegistered()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var party: ContactsParty
    private lateinit var alice: String
    private lateinit var bob: String
    /**
     * Set by onUserSelected; it stays null until the screen hands a user on.
     */
    private var selected: User? = null

    @Before
    fun setUp() {
        party = ContactsParty(server)
        alice = party.register("Alice")
        bob = party.register("Bob")
    }

    private fun show() {
        compose.setContent {
            AddFriendScreen(onBack = { }, onUserSelected = { selected = it }, onNearbyTap = { })
        }
    }

    /**
     * Polls for up to 15 seconds for any node containing text as a substring, because search
     * results arrive from the server asynchronously.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unwraps a Result and fails the test with the server's message on Error; any other Result
     * subtype fails the cast.
     */
    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    @Test
    fun addFriend_searchById_sendsRequestWithMessage() {
        party.loginAs(alice)
        show()
        // onNode needs exactly one editable node here, the search box.
        compose.onNode(hasSetTextAction()).performTextInput(bob)
        // The search runs when the card echoing the query is tapped.
        compose.onNode(hasText(bob) and !hasSetTextAction()).performClick()
        waitForText("Bob")
        compose.onNodeWithText("添加好友").performClick()
        compose.onNode(hasSetTextAction() and hasText("发送验证申请")).performTextInput("我是Alice")
        compose.onNodeWithText("发送").performClick()
        // Once sent, the screen hands the user on and the route leaves the page.
        compose.waitUntil(15_000) { selected != null }
        assertEquals(bob, selected!!.id)

        // Logging in as Bob lets listFriendRequests read his incoming requests; single() also
        // asserts that exactly one request was created.
        party.loginAs(bob)
        val req = runBlocking { UserRepository.listFriendRequests().ok() }.single()
        assertEquals(alice, req.user_id)
        assertEquals("我是Alice", req.message)
        assertEquals("pending", req.status)
    }

    @Test
    fun addFriend_searchByNickname_listsTheUser() {
        // Carol is registered but never logs in; "Caro" is only part of her nickname, so the
        // search must match on a fragment.
        party.register("Carol")
        party.loginAs(alice)
        show()
        compose.onNode(hasSetTextAction()).performTextInput("Caro")
        compose.onNode(hasText("Caro") and !hasSetTextAction()).performClick()
        waitForText("添加好友")
        compose.onNodeWithText("添加好友").performClick()
        // The request dialog's title names the user who was found.
        compose.onNodeWithText("申请添加 Carol 为好友").assertExists()
    }

    @Test
    fun addFriend_alreadyFriend_showsWhatServerSays() {
        // The friendship is made directly on the server, before the UI runs.
        server.makeFriends(alice, bob)
        party.loginAs(alice)
        show()
        compose.onNode(hasSetTextAction()).performTextInput(bob)
        compose.onNode(hasText(bob) and !hasSetTextAction()).performClick()
        waitForText("已是好友")
        // Sending anyway is refused by the server with its own words.
        val err = runBlocking { UserRepository.sendFriendRequest(bob, "hi") } as Result.Error
        assertEquals("对方已经是你的好友", err.message)
    }

    @Test
    fun addFriend_searchGroupById_appliesToJoin() {
        party.loginAs(bob)
        // Bob creates the group and turns on join verification, so Alice's join becomes a request
        // that waits for review.
        val gid = runBlocking { UserRepository.createGroup("审核群", emptyList(), "").ok() }.id
        runBlocking { UserRepository.updateGroupVerifyJoin(gid, true).ok() }
        party.loginAs(alice)
        show()
        compose.onNode(hasSetTextAction()).performTextInput(gid)
        compose.onNode(hasText(gid) and !hasSetTextAction()).performClick()
        waitForText("审核群")
        compose.onNodeWithText("加入").performClick()
        waitForText("等待管理员审核")
        compose.onNodeWithText("已申请").assertExists()

        party.loginAs(bob)
        // As the creator, Bob sees a pending application with Alice as the applicant; single()
        // asserts that there is exactly one.
        val req = runBlocking { UserRepository.listAllGroupJoinRequests().ok() }.single()
        assertEquals(alice, req.applicant_id)
        assertEquals("pending", req.status)
    }

    companion object {
        private lateinit var server: ChatServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Started once for the class; tests rely on fresh registrations rather than on a
            // server reset.
            server = ChatServer().start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.shutdown()
        }
    }
}
