package com.example.chatapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.ChatServer

/** The start (jobs 1 and 132): MainActivity shows the login page; logging in by phone opens the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ChatServer

    @Before
    fun setUp() {
        server = ChatServer().start()
        ApiClient.baseUrl = server.baseUrl
        SessionManager.clear()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun startsOnLogin_thenLoggingInShowsTheTabs() {
        val userId = server.addUser("小明", "13800000009", "secret1")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("欢迎回来").assertExists()
        compose.onNodeWithText("手机号登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13800000009")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        compose.onAllNodesWithText("登录")[0].performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(userId, SessionManager.userId)
    }
}
