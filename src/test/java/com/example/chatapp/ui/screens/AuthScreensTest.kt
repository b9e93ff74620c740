package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.chatapp.ComponentActivityRegistered
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.ChatServer

/** Jobs 1–3: register with an SMS code, log in by phone or by user id, reset a forgotten password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class AuthScreensTest {
    @get:Rule(order = 0) val activityRegistered = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var server: ChatServer

    @Before
    fun setUp() {
        SessionManager.init(RuntimeEnvironment.getApplication())
        SessionManager.clear()
        server = ChatServer().start()
        ApiClient.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registerWithSmsCode_thenLogInByUserId() {
        var registered = false
        var loggedIn = false
        var showLogin by mutableStateOf(false)
        compose.setContent {
            if (showLogin) LoginScreen(onLoginSuccess = { loggedIn = true }, onRegisterClick = {})
            else RegisterScreen(inviterId = "", onBack = {}, onRegistered = { registered = true })
        }
        field(0).performTextInput("小明")
        field(1).performTextInput("13800000001")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(10_000) { server.lastSmsCode("13800000001") != null }
        field(2).performTextInput(server.lastSmsCode("13800000001")!!)
        field(3).performTextInput("secret1")
        field(4).performTextInput("secret1")
        compose.onAllNodesWithText("注册")[1].performClick()
        compose.waitUntil(10_000) { registered }
        assertTrue(SessionManager.isLoggedIn())
        val userId = SessionManager.userId!!
        assertEquals(userId, server.userIdByPhone("13800000001"))

        SessionManager.clear()
        showLogin = true
        compose.onNodeWithText("ID号登录").performClick()
        field(0).performTextInput(userId)
        field(1).performTextInput("secret1")
        compose.onAllNodesWithText("登录")[0].performClick()
        compose.waitUntil(10_000) { loggedIn }
        assertEquals(userId, SessionManager.userId)
        // "remember password" is on by default: the id login is saved for next time
        assertEquals(userId, SessionManager.getSavedLogin("id")?.first)
    }

    @Test
    fun phoneLogin_refusesBadPhoneAndShowsRemainingAttemptsOnWrongPassword() {
        server.addUser("小红", "13800000002", "secret1")
        var loggedIn = false
        compose.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }, onRegisterClick = {}) }
        compose.onNodeWithText("手机号登录").performClick()
        compose.onAllNodesWithText("登录")[0].performClick()
        compose.onNodeWithText("请输入手机号").assertExists()

        field(0).performTextInput("1380000000")
        field(1).performTextInput("wrong-pw")
        compose.onAllNodesWithText("登录")[0].performClick()
        compose.onNodeWithText("请输入正确的11位手机号").assertExists()

        field(0).performTextInput("2")
        field(1).performTextInput("x")
        compose.onAllNodesWithText("登录")[0].performClick()
        waitForText("剩余次数7/8")
        assertFalse(loggedIn)
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun forgotPassword_resetsWithSmsCode() {
        server.addUser("小刚", "13800000003", "oldpass")
        compose.setContent { ForgotPasswordScreen(onBack = {}) }
        field(0).performTextInput("13800000003")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(10_000) { server.lastSmsCode("13800000003") != null }
        field(1).performTextInput(server.lastSmsCode("13800000003")!!)
        field(2).performTextInput("newpass1")
        field(3).performTextInput("newpass2")
        compose.onNodeWithText("重置密码").performClick()
        compose.onNodeWithText("两次输入的密码不一致").assertExists()

        field(3).performTextClearance()
        field(3).performTextInput("newpass1")
        compose.onNodeWithText("重置密码").performClick()
        waitForText("密码重置成功")
        val login = runBlocking { UserRepository.login("13800000003", "newpass1", false) }
        assertTrue(login is Result.Success)
    }
}
