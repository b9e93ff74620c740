/*
 * Drives the settings menu, notification settings, storage and about screens through the app's
 * route bodies in a Robolectric-hosted NavHost, against a ChatServer shared by the class. setUp
 * registers and logs in Alice, and show() builds the routes and opens one. Each test then clicks
 * through the UI and checks the result in the navigation state, SessionManager, the notification
 * channel, the local database or the server.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import android.app.NotificationManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.chatapp.AboutRoute
import com.example.chatapp.NotificationSettingsRoute
import com.example.chatapp.SettingsRouteContent
import com.example.chatapp.StorageRoute
import com.example.chatapp.data.local.AppDatabase
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.notification.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.ChatServer
import java.io.File

/**
 * The settings menu, notification settings, storage and about, through their route
 * bodies against the server replacement. Alice is logged in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1000dp")
class SettingsScreenTest {
    // Effects run on the main thread, as in the app (the server answers on other threads).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private lateinit var party: ProfileParty
    private lateinit var alice: String
    private lateinit var nav: NavHostController
    /**
     * Passed to the settings route; the logout test waits for the route to set it false.
     */
    private val isLoggedIn = mutableStateOf(true)

    @Before
    fun setUp() {
        party = ProfileParty(server)
        alice = party.register("Alice")
        party.loginAs(alice)
    }

    @After
    fun tearDown() = closeRoutes()

    private fun show(route: String) {
        nav = compose.showRoute(route) { nav ->
            composable("settings") { SettingsRouteContent(nav, rememberCoroutineScope(), party.context, isLoggedIn)(this, it) }
            composable("notification") { NotificationSettingsRoute(nav) }
            composable("storage") { StorageRoute(nav) }
            composable("about") { AboutRoute(nav) }
            // Empty destinations, so menu items that lead here have somewhere to navigate.
            for (other in listOf("profile_edit", "account_security", "friend_permissions", "privacy", "user_agreement", "privacy_policy", "customer_service")) {
                composable(other) { }
            }
        }
    }

    private fun route() = nav.currentDestination?.route

    @Test
    fun settings_itemsOpenTheirRoutes_andLogoutEndsTheSession() {
        show("settings")
        compose.clickable("账号安全").performClick()
        compose.waitFor(5_000) { route() == "account_security" }
        // Popping back after each item brings the settings menu back before the next click.
        compose.runOnIdle { nav.popBackStack() }
        compose.clickable("存储空间").performClick()
        compose.waitFor(5_000) { route() == "storage" }
        compose.runOnIdle { nav.popBackStack() }

        // Read before logout, which ends the session, so the test can then check the server
        // dropped this token.
        val token = SessionManager.token!!
        compose.clickable("退出登录").performClick()
        compose.waitFor(10_000) { !isLoggedIn.value }
        assertFalse(synchronized(server) { server.tokens.containsKey(token) })
    }

    @Test
    fun notification_switchesAreSaved_andSoundReachesTheChannel() {
        // The channel must exist before the screen changes the sound setting, or there would be
        // nothing to read back at the end.
        NotificationHelper.createNotificationChannel(party.context)
        show("notification")
        compose.waitForText("新消息通知")
        // Switches in order: 接收新消息通知, 声音, 通知显示消息详情.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onAllNodes(isToggleable())[2].performClick()
        // Waits on soundEnabled because the switches may save asynchronously; the other two flags
        // are checked once it changes.
        compose.waitFor { !SessionManager.soundEnabled }
        assertFalse(SessionManager.showDetail)
        assertTrue(SessionManager.notificationEnabled)
        val manager = party.context.getSystemService(NotificationManager::class.java)!!
        assertNull(manager.getNotificationChannel("chatapp_messages").sound)
    }

    @Test
    fun storage_clearCache_emptiesHistoryButKeepsConversations() {
        // Builds one chat with a server message from Bob, a local copy of that chat and message,
        // and a 2048-byte cache file.
        val bob = party.register("Bob")
        party.loginAs(alice)
        server.makeFriends(alice, bob)
        val chatId = runBlocking { UserRepository.getOrCreateChat(bob).successOrThrow() }
        server.sendText(bob, alice, "hi")
        val db = AppDatabase.getInstance(party.context)
        runBlocking {
            LocalMessageRepository.getInstance(party.context).ensureChatExists(LocalChat(chatId, bob, "Bob", "", "hi", "1"))
            LocalMessageRepository.getInstance(party.context).insertMessage(LocalMessage("m1", chatId, bob, "Bob", "", "hi", "text", "1"))
        }
        val cached = File(party.context.cacheDir, "cached.bin").apply { writeBytes(ByteArray(2048)) }

        show("storage")
        compose.waitForText("已用空间")
        compose.clickable("清理缓存").performClick()
        // The second click is the confirm button; clickable picks the last match, which is the
        // dialog's button.
        compose.clickable("清理").performClick()
        compose.waitFor { !cached.exists() }

        runBlocking {
            // History is gone from the server and from the local message table, while the local
            // chat row remains.
            assertTrue(UserRepository.listMessages(chatId).successOrThrow().isEmpty())
            assertTrue(db.messageDao().getMessagesByChatIdSync(chatId).isEmpty())
            assertEquals(listOf(chatId), db.chatDao().getAllChats().map { it.chatId })
        }
    }

    @Test
    fun about_showsTheVersion_checksForAnUpdate_andOpensTheLinks() {
        // Sets the server's latest version to code 9, "2.0.0", so the update check finds a newer
        // version.
        server.latestVersionCode = 9
        server.latestVersionName = "2.0.0"
        show("about")
        compose.waitForText("版本 1.0")
        compose.clickable("检查更新").performClick()
        compose.waitForText("发现新版本 2.0.0")
        compose.clickable("稍后再说").performClick()
        // Dismissing the dialog leaves a line on the page that names the new version with a "v"
        // prefix.
        compose.waitForText("发现新版本 v2.0.0")

        compose.clickable("隐私政策").performClick()
        compose.waitFor(5_000) { route() == "privacy_policy" }
    }

    companion object {
        /**
         * One server per class: started before the first test and shut down after the last.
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
