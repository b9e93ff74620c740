/*
 * Runs MainActivity under Robolectric against a ChatServer started inside the test, drives the UI
 * with Compose test actions, and checks both the screen and the state left in SessionManager and
 * on the server. Each test gets a new server, with ApiClient pointed at its base URL, and a
 * cleared session. tearDown disposes of the activity first, drains the main looper and only then
 * stops the server. The helpers find nodes by visible text and by text-field order, so changing
 * labels or field order breaks them.
 */
package com.example.chatapp

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.example.chatapp.data.User
import com.example.chatapp.data.currentUser
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.SessionManager
import com.example.chatapp.notification.NotificationHelper
import com.example.chatapp.ui.screens.clickable
import com.example.chatapp.ui.screens.waitFor
import com.example.chatapp.ui.screens.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.ChatServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The start, all through MainActivity against the server replacement: the login page, logging
 * in by phone or by user id, registering with an SMS code, resetting a forgotten password, the agreements, logging
 * out, forced logout, deleting the account, the notification deep link, the update offered at launch and the tabs.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MainActivityTest {
    // Effects run on the main thread, as in the app (the server answers on OkHttp's threads, where a resumed effect
    // would otherwise recompose).
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var server: ChatServer
    /**
     * Null until start runs, so close does nothing for a test that never starts an activity.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // Each test gets a new server, so users, codes and tokens never carry over between tests.
        server = ChatServer().start()
        ApiClient.baseUrl = server.baseUrl
        // Cleared before start, because a saved session makes the app start as a logged-in user.
        SessionManager.clear()
    }

    @After
    fun tearDown() {
        close()
        // Runs whatever the teardown posted to the main thread before the server goes away.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }

    /** Swapping the content out disposes ChatApp's composition (and its 3 s poll) before the activity (and the server) goes. */
    private fun close() = activity?.let { it.get().setContentView(android.view.View(it.get())); it.pause().stop().destroy() }

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it }.get()

    /**
     * The index counts every node with a set-text action, so field(0) is the first text field on
     * the current page.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Each field is cleared before typing, so existing text is replaced rather than appended to.
     * The first node labelled 登录 is taken as the submit button.
     */
    private fun logIn(tab: String, account: String, password: String) {
        compose.onNodeWithText(tab).performClick()
        field(0).performTextClearance()
        field(0).performTextInput(account)
        field(1).performTextClearance()
        field(1).performTextInput(password)
        compose.onAllNodesWithText("登录")[0].performClick()
    }

    private fun waitForTabs() = compose.waitForText("通讯录", timeout = 15_000)

    private fun waitForLoginPage() = compose.waitForText("欢迎回来", timeout = 15_000)

    /** Draws what the activity shows into target/screenshots/[name].png (captureToImage() hangs under Robolectric). */
    private fun screenshot(activity: Activity, name: String) {
        // Waits for idle so the bitmap holds the settled frame.
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Also the README's "start the app" command: it saves what the app shows to target/screenshots/. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startsOnLogin_thenLoggingInShowsTheTabs() {
        // addUser returns the new id, which is later compared with the session after login.
        val userId = server.addUser("小明", "13800000009", "secret1")
        val shown = start()
        compose.onNodeWithText("欢迎回来").assertExists()
        screenshot(shown, "login")
        logIn("手机号登录", "13800000009", "secret1")
        waitForTabs()
        assertEquals(userId, SessionManager.userId)
        screenshot(shown, "main")
    }

    @Test
    fun aNewerVersionAtLaunch_offersTheUpdate() {
        // The server reports version code 9 named 2.0.0, and the dialog is matched on that name.
        server.latestVersionCode = 9
        server.latestVersionName = "2.0.0"
        // Launched with a saved session: ChatApp checks for an update as it starts
        val userId = server.addUser("小明", "13800000008", "secret1")
        // Writing the id and token straight into SessionManager gives the app a saved session, so
        // it starts past the login page.
        SessionManager.userId = userId
        SessionManager.token = server.tokenFor(userId)
        start()
        compose.waitForText("发现新版本 2.0.0")
        compose.clickable("稍后再说").performClick()
        // Polls until no node carries the text, which means the dialog closed after 稍后再说.
        compose.waitFor { compose.onAllNodes(hasText("发现新版本 2.0.0")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun registerFromAnInviteLink_logOut_thenLogInByUserId() {
        val inviter = server.addUser("老王", "13800000010", "secret1")
        // Starts from a VIEW intent on the register link; the inviter id showing on screen proves
        // the link was read.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("chatapp://register?inviter_id=$inviter")))
        compose.waitForText(inviter)
        field(0).performTextInput("小明")
        field(1).performTextInput("13800000001")
        compose.onNodeWithText("获取验证码").performClick()
        // The SMS code arrives asynchronously, so the test polls the server's record before typing
        // it.
        compose.waitFor { server.lastSmsCode("13800000001") != null }
        // Fields on the register page run in this order: name, phone, code, password,
        // confirmation.
        field(2).performTextInput(server.lastSmsCode("13800000001")!!)
        field(3).performTextInput("secret1")
        field(4).performTextInput("secret1")
        compose.clickable("注册").performClick()
        waitForTabs()
        val userId = SessionManager.userId!!
        assertEquals(userId, server.userIdByPhone("13800000001"))
        // Reads server.users under the server's lock, since the server writes it from its own
        // threads.
        assertEquals(inviter, synchronized(server) { server.users.getValue(userId).inviterId })

        logOut()
        logIn("ID号登录", userId, "secret1")
        waitForTabs()
        assertEquals(userId, SessionManager.userId)
        // "remember password" is on by default: the id login is saved for next time
        assertEquals(userId, SessionManager.getSavedLogin("id")?.first)
    }

    @Test
    fun anInviteLink_leftForALogin_opensTheRegisterPageOnlyOnce() {
        val inviter = server.addUser("老王", "13800000010", "secret1")
        start(Intent(Intent.ACTION_VIEW, Uri.parse("chatapp://register?inviter_id=$inviter")))
        compose.waitForText(inviter)
        compose.onNodeWithContentDescription("返回").performClick()
        waitForLoginPage()
        logIn("手机号登录", "13800000010", "secret1")
        waitForTabs()
        logOut()
        // Finding 立即注册 means the login page is showing, so the old invite intent did not reopen
        // the register page.
        compose.onNodeWithText("立即注册").assertExists()
    }

    private fun logOut() {
        compose.onNodeWithText("我").performClick()
        compose.clickable("设置").performClick()
        compose.clickable("退出登录").performClick()
        waitForLoginPage()
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun phoneLogin_refusesAnEmptyOrShortPhone_andShowsRemainingAttemptsOnAWrongPassword() {
        server.addUser("小红", "13800000002", "secret1")
        start()
        compose.onNodeWithText("手机号登录").performClick()
        // An empty phone is refused as soon as 登录 is pressed.
        compose.onAllNodesWithText("登录")[0].performClick()
        compose.onNodeWithText("请输入手机号").assertExists()

        // Ten digits fail the 11-digit check. Typing one more digit below makes a valid number
        // with a wrong password.
        logIn("手机号登录", "1380000000", "wrong-pw")
        compose.onNodeWithText("请输入正确的11位手机号").assertExists()

        field(0).performTextInput("2")
        compose.onAllNodesWithText("登录")[0].performClick()
        // The wrong-password reply shows the remaining attempts, matched as a substring.
        compose.waitForText("剩余次数7/8", substring = true)
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun forgotPassword_resetsWithAnSmsCode_thenTheNewPasswordLogsIn() {
        server.addUser("小刚", "13800000003", "oldpass")
        start()
        compose.onNodeWithText("忘记密码？").performClick()
        field(0).performTextInput("13800000003")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitFor { server.lastSmsCode("13800000003") != null }
        field(1).performTextInput(server.lastSmsCode("13800000003")!!)
        field(2).performTextInput("newpass1")
        field(3).performTextInput("newpass2")
        compose.onNodeWithText("重置密码").performClick()
        // Checked with no wait, so the mismatch message comes from the page without a round trip.
        compose.onNodeWithText("两次输入的密码不一致").assertExists()

        field(3).performTextClearance()
        field(3).performTextInput("newpass1")
        compose.onNodeWithText("重置密码").performClick()
        compose.waitForText("密码重置成功")
        compose.clickable("知道了").performClick()
        waitForLoginPage()
        // Logging in with the new password shows that the server stored it.
        logIn("手机号登录", "13800000003", "newpass1")
        waitForTabs()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun agreementAndPrivacyPolicy_openFromTheLoginPage() {
        start()
        // "已阅读并同意《用户协议》和《隐私政策》": each link is a range of the one text (found by its real glyph widths)
        compose.onNodeWithText("已阅读并同意", substring = true).performTouchInput { click(percentOffset(8.5f / 19, 0.5f)) }
        compose.waitForText("使用本服务即表示您同意本协议", substring = true)
        compose.onNodeWithContentDescription("返回").performClick()
        waitForLoginPage()
        compose.onNodeWithText("已阅读并同意", substring = true).performTouchInput { click(percentOffset(15.5f / 19, 0.5f)) }
        compose.waitForText("我们收集您提供的手机号、昵称和头像", substring = true)
    }

    @Test
    fun notificationIntent_opensThatChatOnceLoggedIn() {
        val me = server.addUser("小明", "13800000004", "secret1")
        val friend = server.addUser("小刚", "13800000005", "secret1")
        server.makeFriends(me, friend)
        // The intent the app's notification carries, as NotificationHelper makes it for a private message.
        val app = RuntimeEnvironment.getApplication()
        // Posts a real notification and reuses its content intent, so the test covers the extras
        // the app itself puts in.
        NotificationHelper.showChatNotification(app, friend, "你好呀", "private")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The activity starts logged out holding that intent, and the chat must open only after
        // the login below.
        start(shadowOf(notification.contentIntent).savedIntent)

        logIn("手机号登录", "13800000004", "secret1")
        // The chat with 小刚, without the tabs' bottom bar
        compose.waitFor(15_000) {
            compose.onAllNodes(hasText("小刚")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun anInvalidToken_forcesLogoutToTheLoginPage_andLeavesNothingOfTheAccount() {
        val userId = server.addUser("小明", "13800000006", "secret1")
        server.addUser("小红", "13800000012", "secret1")
        SessionManager.saveLoginInfo(server.tokenFor(userId), userId)
        // The group is created while the session is set, and the session is then cleared so the
        // app starts at the login page.
        val groupId = (runBlocking { UserRepository.createGroup("甲的秘密群", emptyList(), "") } as Result.Success).data.id
        SessionManager.clear()
        val localGroups = { runBlocking { LocalMessageRepository.getInstance(RuntimeEnvironment.getApplication()).getAllLocalGroupChats() } }
        start()
        logIn("手机号登录", "13800000006", "secret1")
        // Waits until the group is in the local database, so the later check that it is gone means
        // something.
        compose.waitFor(15_000) { localGroups().any { it.groupId == groupId } }
        // Revoking the tokens makes the server refuse the next request, which the app must turn
        // into a forced logout with no user action.
        server.revokeTokens(userId)
        waitForLoginPage()
        assertFalse(SessionManager.isLoggedIn())

        logIn("手机号登录", "13800000012", "secret1")
        waitForTabs()
        // A second account on the same device must not find the first account's local groups.
        assertTrue(localGroups().none { it.groupId == groupId })
    }

    // Started again with the saved session, the app is the user who logged in (not the mock user).
    @Test
    fun aSavedSession_startsAsItsUser() {
        val userId = server.addUser("小明", "13800000013", "secret1")
        start()
        logIn("手机号登录", "13800000013", "secret1")
        waitForTabs()
        // A restart: the activity and the process's state go, the saved session stays.
        close()
        // currentUser is overwritten with another user, so the checks below pass only if the app
        // reloads the saved one.
        currentUser.value = User("u0", "张三", "")
        start()
        waitForTabs()
        // Loading the saved user is asynchronous, so the id is polled for rather than read once.
        compose.waitFor { currentUser.value.id == userId }
        assertEquals("小明", currentUser.value.name)
    }

    @Test
    fun deleteAccount_fromSettings_endsOnTheLoginPage() {
        val userId = server.addUser("小明", "13800000007", "secret1")
        start()
        logIn("手机号登录", "13800000007", "secret1")
        waitForTabs()
        compose.onNodeWithText("我").performClick()
        compose.clickable("设置").performClick()
        compose.clickable("注销账号").performClick()
        // Holds the server's reply to DELETE api/account until countDown, so the page can be
        // checked mid-request. The finally releases it even if an assertion fails.
        val slow = server.hold("DELETE", "api/account")
        try {
            compose.clickable("确认注销").performClick()
            // Until the server answers, the dialog stays open, where a failure would show.
            compose.waitForIdle()
            // Finding this dialog line proves the dialog is still open while the request is
            // pending.
            compose.onNodeWithText("· 账号登录凭证与第三方授权").assertExists()
        } finally {
            slow.countDown()
        }
        waitForLoginPage()
        // The user record still exists on the server, marked deleted, and is read under the
        // server's lock.
        assertTrue(synchronized(server) { server.users.getValue(userId).deleted })
        assertFalse(SessionManager.isLoggedIn())
    }
}
