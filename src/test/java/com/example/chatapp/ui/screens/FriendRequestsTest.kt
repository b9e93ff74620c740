/*
 * Drives the new-friends list, the request and invitation detail screens, the add-friend screen
 * and the group list, each against a ChatServer that is started once for the whole class. A
 * `route` state and a back deque take the place of navigation, so screen callbacks only change
 * `route`, and the composition swaps screens on its own. Each test registers Alice and Bob, calls
 * `party.loginAs` before acting as one of them, and seeds requests or groups through
 * UserRepository with `runBlocking`. It then shows a start route, waits for text or a route
 * prefix, clicks, and checks the result by querying the server again through UserRepository.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import com.example.chatapp.ComponentActivityRegistered
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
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
 * Friend and group requests through their screens as the route bodies call them,
 * against the server replacement: Alice and Bob are two registered users.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
// App waits for the services it starts; a plain Application hosts the screens meanwhile.
@Config(application = Application::class)
class FriendRequestsTest {
    /**
     * Order 0 makes this the outer rule, so it is already in effect when the compose rule sets up
     * its host and stays in effect until that rule finishes.
     */
    @get:Rule(order = 0)
    val activityRegistered = ComponentActivityRegistered()

    // Effects are queued on a standard test dispatcher and run on the test thread, as the app runs
    // them on the main thread; a coroutine resumed by a network thread comes back there too.
    @get:Rule(order = 1)
    val compose = createComposeRule(StandardTestDispatcher())

    /**
     * A new party is built for each test around the class-wide server, and both users are
     * registered again in `setUp`.
     */
    private lateinit var party: ContactsParty
    private lateinit var alice: String
    private lateinit var bob: String
    /**
     * Counts the callbacks that ask the caller to reload (a request processed, an action done).
     * The accept test only checks that the count is above zero.
     */
    private var refreshes = 0

    // Leaving a screen mid-load (a spinner turning) keeps later tests from ever getting idle, so
    // each test ends on an empty content.
    @After
    fun tearDown() {
        route = ""
        compose.waitForIdle()
    }

    @Before
    fun setUp() {
        // `register` returns the ids that later tests compare with contact and request ids and
        // pass to server calls.
        party = ContactsParty(server)
        alice = party.register("Alice")
        bob = party.register("Bob")
    }

    // The screens as their route bodies call them, with a back stack of route strings in place of
    // the NavHost (navigation's transitions don't settle under the test clock).
    private var route by mutableStateOf("")
    /**
     * Holds the routes left behind. `go` pushes the current route, and `pop` restores the most
     * recent one.
     */
    private val back = ArrayDeque<String>()

    private fun go(r: String) {
        back.addLast(route)
        route = r
    }

    /**
     * With an empty stack the route becomes "", which matches no branch in `show`, so the content
     * goes blank.
     */
    private fun pop() {
        route = back.removeLastOrNull() ?: ""
    }

    /**
     * Parses everything after the first '/' as JSON. For example, "friend_request_detail/{...}"
     * yields "{...}", and any later slashes inside the JSON stay untouched.
     */
    private inline fun <reified T> arg(r: String): T = Gson().fromJson(r.substringAfter('/'), T::class.java)

    /**
     * `route` is read inside `setContent`, so each assignment from `go` or `pop` recomposes to the
     * matching screen. A test calls `show` only once.
     */
    private fun show(start: String) {
        route = start
        compose.setContent {
            val r = route
            when {
                // Routes such as friend_detail, nearby_people and group_detail have no branch
                // here. Reaching one blanks the screen, but `waitForRoute` can still observe it.
                r == "new_friends" -> NewFriendsScreen(
                    onBack = { pop() },
                    onRequestProcessed = { refreshes++ },
                    onViewRequest = { go("friend_request_detail/$it") },
                    onViewGroupInvitation = { go("group_invitation_detail/$it") },
                    onViewJoinRequest = { go("group_join_request_detail/$it") }
                )
                r.startsWith("friend_request_detail/") -> FriendRequestDetailScreen(
                    request = arg<FriendRequestDTO>(r),
                    onBack = { pop() },
                    onActionDone = { pop(); refreshes++ },
                    onChatOpened = { pop(); refreshes++ }
                )
                r.startsWith("group_invitation_detail/") -> GroupInvitationDetailScreen(
                    invitation = arg<GroupInvitationDTO>(r),
                    onBack = { pop() },
                    onReject = { pop(); refreshes++ },
                    onAccept = { pop(); refreshes++ }
                )
                r.startsWith("group_join_request_detail/") -> GroupJoinRequestDetailScreen(
                    request = arg<GroupJoinRequestDTO>(r),
                    onBack = { pop() },
                    onActionDone = { pop(); refreshes++ },
                    onUserTap = { uid -> if (uid.isNotEmpty()) go("friend_detail/$uid") }
                )
                r == "add_friend" -> AddFriendScreen(
                    onBack = { pop() },
                    onUserSelected = { pop() },
                    onNearbyTap = { go("nearby_people") }
                )
                r == "group_list" -> GroupChatListScreen(
                    onNavigateBack = { pop() },
                    onGroupClick = { g -> go("group_detail/${g.id}") }
                )
            }
        }
    }

    /**
     * Matches the text as a substring. `waitUntil` throws if nothing matches within 15 s.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Polls the route state itself, which callbacks change from coroutines on the test dispatcher.
     */
    private fun waitForRoute(prefix: String) = compose.waitUntil(15_000) { route.startsWith(prefix) }

    /**
     * Unwraps a Success, or turns an Error into an AssertionError carrying the server's message. A
     * seeding call that fails therefore fails the test where it happens.
     */
    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    @Test
    fun newFriends_acceptRequest_makesBothFriends() {
        party.loginAs(alice)
        runBlocking { UserRepository.sendFriendRequest(bob, "hello bob").ok() }
        party.loginAs(bob)
        show("new_friends")
        waitForText("hello bob")
        compose.onNodeWithText("Alice").performClick()
        waitForRoute("friend_request_detail")
        compose.onNodeWithText("通过").performClick()
        // `onActionDone` pops back to the list and increments `refreshes`.
        waitForRoute("new_friends")

        // Friendship is checked from both sides: first Bob's contacts, then Alice's after
        // switching back to her.
        assertTrue(runBlocking { UserRepository.listContacts().ok() }.any { it.id == alice })
        party.loginAs(alice)
        assertTrue(runBlocking { UserRepository.listContacts().ok() }.any { it.id == bob })
        assertTrue(refreshes > 0)
    }

    @Test
    fun newFriends_rejectThenSwipeDelete() {
        party.loginAs(alice)
        runBlocking { UserRepository.sendFriendRequest(bob, "hello bob").ok() }
        party.loginAs(bob)
        show("new_friends")
        waitForText("hello bob")
        compose.onNodeWithText("Alice").performClick()
        waitForRoute("friend_request_detail")
        compose.onNodeWithText("拒绝").performClick()
        waitForRoute("new_friends")
        // `single()` also requires that exactly one request exists.
        assertEquals("rejected", runBlocking { UserRepository.listFriendRequests().ok() }.single().status)

        // The handled record stays in the list; a swipe uncovers its delete button.
        waitForText("已拒绝")
        // The row's delete button sits off screen until a left swipe uncovers it.
        compose.onNodeWithText("Alice").performTouchInput { swipeLeft() }
        compose.onNodeWithText("删除").performClick()
        // Waits for the empty-list text, which only appears once the record is gone from the list.
        waitForText("暂无新消息")
        assertTrue(runBlocking { UserRepository.listFriendRequests().ok() }.isEmpty())
    }

    @Test
    fun groupInvitation_accept_joinsGroup() {
        // Makes them friends directly on the server, without going through a request.
        server.makeFriends(alice, bob)
        party.loginAs(bob)
        // The group starts with no members. Adding Alice afterwards is what this test expects to
        // show up as her invitation.
        val gid = runBlocking { UserRepository.createGroup("Bob的群", emptyList(), "").ok() }.id
        runBlocking { UserRepository.addGroupMember(gid, alice).ok() }
        party.loginAs(alice)
        show("new_friends")
        waitForText("Bob的群")
        compose.onNodeWithText("Bob的群").performClick()
        waitForRoute("group_invitation_detail")
        waitForText("邀请人：Bob")
        compose.onNodeWithText("接受").performClick()
        waitForRoute("new_friends")
        assertTrue(runBlocking { UserRepository.listGroups().ok() }.any { it.id == gid })
    }

    @Test
    fun joinRequest_ownerOpensIt_marksReadAndApproves() {
        party.loginAs(bob)
        val gid = runBlocking { UserRepository.createGroup("审核群", emptyList(), "").ok() }.id
        // With join verification on, the later `joinGroup` reports `is_verify_join`, and Bob gets
        // a request to decide on.
        runBlocking { UserRepository.updateGroupVerifyJoin(gid, true).ok() }

        party.loginAs(alice)
        assertTrue(runBlocking { UserRepository.joinGroup(gid).ok() }.is_verify_join)

        party.loginAs(bob)
        show("new_friends")
        waitForText("Alice")
        // Nothing is read before Bob opens the request. The detail screen marks it read, which
        // `waitUntil` then polls for, because that happens after navigation.
        assertTrue(runBlocking { UserRepository.listAllGroupJoinRequests().ok() }.none { it.is_read })
        compose.onNodeWithText("Alice").performClick()
        waitForRoute("group_join_request_detail")
        compose.waitUntil(15_000) { runBlocking { UserRepository.listAllGroupJoinRequests().ok() }.all { it.is_read } }
        compose.onNodeWithText("同意").performClick()
        waitForRoute("new_friends")
        party.loginAs(alice)
        assertTrue(runBlocking { UserRepository.listGroups().ok() }.any { it.id == gid })
    }

    @Test
    fun groupList_showsMyGroups_andOpensOne() {
        party.loginAs(bob)
        val gid = runBlocking { UserRepository.createGroup("周末爬山", emptyList(), "").ok() }.id
        show("group_list")
        waitForText("周末爬山")
        // The header counts Bob's groups; this test creates exactly one.
        compose.onNodeWithText("群聊 (1)").assertExists()
        compose.onNodeWithText("周末爬山").performClick()
        waitForRoute("group_detail")
        // `onGroupClick` builds the route from the clicked group's id.
        assertEquals("group_detail/$gid", route)
    }

    companion object {
        /**
         * One server serves every test in the class, so data from earlier tests stays on it.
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
            // Runs once, after the last test of the class.
            server.shutdown()
        }
    }
}
