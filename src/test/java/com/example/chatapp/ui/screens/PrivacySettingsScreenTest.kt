/*
 * Covers the privacy settings screen, the blacklist and friend permissions, shown through
 * compose.showRoute with one ChatServer for the whole class and three users registered by a
 * ProfileParty in each setUp. Each test changes a setting through the UI and waits until the user
 * record on the server reflects it; the record is always read under the server's lock. The test
 * then logs in as another user and checks what that user gets, either on a friend_detail screen or
 * from UserRepository calls.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.composable
import com.example.chatapp.BlacklistRouteContent
import com.example.chatapp.FriendDetailComposable
import com.example.chatapp.FriendPermissionsRouteContent
import com.example.chatapp.PrivacySettingsRouteContent
import com.example.chatapp.network.UserRepository
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.ChatServer

/**
 * Privacy settings with the blacklist count, the blacklist and friend permissions,
 * through their route bodies against the server replacement. Alice is logged in; Bob and Carol are strangers.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacySettingsScreenTest {
    @get:Rule
    // Effects run on the main thread, as in the app (the server answers on other threads).
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Registers the users, switches logins and looks up a user's phone; register returns the new
     * user's id.
     */
    private lateinit var party: ProfileParty
    private lateinit var alice: String
    private lateinit var bob: String
    private lateinit var carol: String

    @Before
    fun setUp() {
        // A new party on the shared server, so each test has its own Alice, Bob and Carol ids.
        party = ProfileParty(server)
        alice = party.register("Alice")
        bob = party.register("Bob")
        carol = party.register("Carol")
        party.loginAs(alice)
    }

    @After
    fun tearDown() = closeRoutes()

    /**
     * The routes are added inside showRoute; the value returned is what the profile test navigates
     * with.
     */
    private fun show(route: String) = compose.showRoute(route) { nav ->
        composable("privacy") { PrivacySettingsRouteContent(nav)(this, it) }
        composable("blacklist") { BlacklistRouteContent(nav)(this, it) }
        composable("friend_permissions") { FriendPermissionsRouteContent(nav)(this, it) }
        // source is nullable, so the route also matches without the query part; the tests pass
        // source=search.
        composable("friend_detail/{userId}?source={source}", arguments = listOf(
            navArgument("userId") { type = NavType.StringType },
            navArgument("source") { type = NavType.StringType; nullable = true }
        )) { with(FriendDetailComposable(nav, mutableStateOf(emptyList()))) { Content(it) } }
    }

    /**
     * Read under the server's lock because the server writes settings on its request threads;
     * getValue throws if the user or the key is missing.
     */
    private fun setting(userId: String, key: String) = synchronized(server) { server.users.getValue(userId).settings.getValue(key) }

    @Test
    fun privacy_blacklistCountOpensTheList() {
        // Bob is blocked before the screen opens, so the count reads 1 on first load.
        runBlocking { UserRepository.addToBlacklist(bob).successOrThrow() }
        show("privacy")
        compose.waitForText("已阻断 1 人")
        compose.clickable("阻断用户管理").performClick()
        compose.waitForText("Bob")
    }

    // 资料公开 off is stored on the server, which then shows a stranger (Carol, through search) only Alice's name and
    // ID, age and gender as 未知; her friend Bob still sees her signature, age, gender and region.
    @Test
    fun privacy_profilePublicOff_hidesTheProfileFromStrangers_notFromFriends() {
        // Only Bob is a friend; Carol stays a stranger.
        server.makeFriends(alice, bob)
        synchronized(server) { server.users.getValue(alice).apply { signature = "周末爬山"; age = 28; gender = "女"; region = "广东省 深圳市" } }
        val nav = show("privacy")
        compose.waitForText("资料公开")
        // Switches in order: 好友推荐, 资料公开, 在线状态对好友可见.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitFor(10_000) { setting(alice, "profile_public") == false }

        party.loginAs(carol)
        // runOnIdle runs the navigation on the UI thread once the composition is idle.
        compose.runOnIdle { nav.navigate("friend_detail/$alice?source=search") }
        compose.waitForText("申请添加好友")
        compose.waitForText("Alice")
        assertEquals(2, compose.onAllNodes(hasText("未知")).fetchSemanticsNodes().size) // 年龄, 性别
        for (hidden in listOf("周末爬山", "28岁", "女", "广东省 深圳市")) compose.onNode(hasText(hidden)).assertDoesNotExist()

        party.loginAs(bob)
        compose.runOnIdle { nav.navigate("friend_detail/$alice?source=search") }
        compose.waitForText("周末爬山")
        for (shown in listOf("28岁", "女", "广东省 深圳市")) compose.waitForText(shown)
    }

    @Test
    fun blacklist_removeAfterConfirming_unblocksOnTheServer() {
        runBlocking { UserRepository.addToBlacklist(bob).successOrThrow() }
        show("blacklist")
        compose.waitForText("Bob")
        // 移出 opens a confirmation, and 移出黑名单 confirms it; afterwards Alice's blocked set on the
        // server is empty.
        compose.clickable("移出").performClick()
        compose.clickable("移出黑名单").performClick()
        compose.waitForText("暂无黑名单用户")
        assertTrue(synchronized(server) { server.users.getValue(alice).blocked.isEmpty() })
    }

    @Test
    fun friendPermissions_notAddableByPhone_hidesMeFromAPhoneSearch() {
        show("friend_permissions")
        compose.waitForText("通过手机号添加")
        // Check items in order: 通过ID添加, 通过手机号添加, 通过群聊添加, 通过附近的人添加.
        compose.onAllNodesWithContentDescription("已勾选")[1].performClick()
        compose.waitFor(10_000) { setting(alice, "add_by_phone") == false }

        party.loginAs(carol)
        runBlocking {
            // A phone search no longer finds Alice, while an ID search still does, so only adding
            // by phone was turned off.
            assertTrue(UserRepository.searchUser(party.phoneOf(alice)).successOrThrow().isEmpty())
            assertEquals(listOf(alice), UserRepository.searchUser(alice).successOrThrow().map { it.id })
        }
    }

    companion object {
        /**
         * Started once for the class and shared by all tests; users pile up across tests, each
         * with fresh ids.
         */
        private lateinit var server: ChatServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ChatServer().start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.shutdown()
    }
}
