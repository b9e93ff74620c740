/*
 * Drives the account-security route end to end against one ChatServer shared by the whole class.
 * Each test gets a fresh ProfileParty and a newly registered, logged-in user, so tests do not
 * depend on a clean server. Every test follows the same order: click the entry to open a form,
 * fill fields found by their label, submit, wait for the result dialog and dismiss it. It then
 * checks the effect outside the UI, either through real UserRepository logins or by reading the
 * server's user table.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.navigation.compose.composable
import com.example.chatapp.AccountSecurityRouteContent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.ChatServer

/**
 * Account security through its route body: change the password, change the phone with an SMS code,
 * against the server replacement.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountSecurityScreenTest {
    @get:Rule
    // Effects run on the main thread, as in the app (the server answers on other threads).
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Rebuilt for each test around the shared server; me holds the id returned by register and is
     * compared against the ids that later logins return.
     */
    private lateinit var party: ProfileParty
    private lateinit var me: String

    @Before
    fun setUp() {
        party = ProfileParty(server)
        me = party.register("Alice")
        party.loginAs(me)
        // Login happens before the route is shown, so the screen appears for a user who is already
        // logged in.
        compose.showRoute("account_security") { nav ->
            composable("account_security") { AccountSecurityRouteContent(nav)(this, it) }
        }
    }

    @After
    fun tearDown() = closeRoutes()

    /**
     * Matches the one editable node that carries label, so each form field is reached by its
     * label; using it fails if no node or several nodes match.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Closing the dialog with "确定" is needed so that later clicks reach the form underneath.
     */
    private fun dismissResult(message: String) {
        compose.waitForText(message)
        compose.clickable("确定").performClick()
    }

    @Test
    fun changePassword_wrongOldIsRefused_thenNewOneLogsIn() {
        // The first tap on "修改密码" opens the form, and the later tap on the same label submits it.
        compose.clickable("修改密码").performClick()
        field("原密码").performTextInput("wrong99")
        field("新密码（至少6位）").performTextInput("newpass9")
        field("确认新密码").performTextInput("newpass9")
        compose.clickable("修改密码").performClick()
        dismissResult("原密码错误")

        // Only the old password is corrected; the new and confirm fields still hold "newpass9"
        // from the refused attempt.
        field("原密码").performTextClearance()
        field("原密码").performTextInput(ProfileParty.PASSWORD)
        compose.clickable("修改密码").performClick()
        dismissResult("密码修改成功")

        // The old password must now fail, and the new one must return this user's id.
        runBlocking {
            val phone = party.phoneOf(me)
            assertTrue(UserRepository.login(phone, ProfileParty.PASSWORD, false) is Result.Error)
            assertEquals(me, UserRepository.login(phone, "newpass9", false).successOrThrow().id)
        }
    }

    @Test
    fun changePassword_mismatchedConfirmationSendsNothing() {
        compose.clickable("修改密码").performClick()
        field("原密码").performTextInput(ProfileParty.PASSWORD)
        field("新密码（至少6位）").performTextInput("newpass9")
        field("确认新密码").performTextInput("newpass8")
        compose.clickable("修改密码").performClick()
        // The original password still logging in shows that the mismatch stopped the change from
        // taking effect.
        dismissResult("两次密码不一致")
        runBlocking { assertEquals(me, UserRepository.login(party.phoneOf(me), ProfileParty.PASSWORD, false).successOrThrow().id) }
    }

    @Test
    fun changePhone_withTheSmsCode() {
        val newPhone = ProfileParty.newPhone()
        compose.clickable("手机号").performClick()
        field("新手机号").performTextInput(newPhone)
        compose.clickable("获取验证码").performClick()
        dismissResult("验证码已发送")
        // The code comes from the server's record of the last SMS sent to that number; !! fails
        // the test if none was sent.
        val code = server.lastSmsCode(newPhone)!!
        field("验证码").performTextInput(code)
        compose.clickable("提交").performClick()
        dismissResult("手机号更新成功")

        // The users map is read under the server's lock because the server answers on its own
        // threads.
        assertEquals(newPhone, synchronized(server) { server.users.getValue(me).phone })
        runBlocking { assertEquals(me, UserRepository.login(newPhone, ProfileParty.PASSWORD, false).successOrThrow().id) }
    }

    companion object {
        private lateinit var server: ChatServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // One server instance serves every test in the class.
            server = ChatServer().start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.shutdown()
    }
}
