package com.example.chatapp.extras

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.CustomerServiceRoute
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Customer service through CustomerServiceRoute, against the server replacement, where the test's
 * own calls play the staff.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class CustomerServiceScreenTest {
    @get:Rule(order = 0)
    val registerActivity = ExtrasParty.registerActivity()

    /** Effects on the main thread as in the app. */
    @get:Rule(order = 1)
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var party: ExtrasParty
    private lateinit var me: String
    private lateinit var staff: String

    @Before
    fun setUp() {
        party = ExtrasParty(compose)
        staff = party.server.addUser("客服小美", "13700000031", "pw")
        party.server.makeStaff(staff)
        synchronized(party.server) { party.server.users.getValue(staff).lastSeen = System.currentTimeMillis() }
        me = party.registerAndLogin("小明", "13700000032")
    }

    @After
    fun tearDown() = party.tearDown()

    private fun showChat() = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "customer_service") {
            composable("customer_service") { CustomerServiceRoute(nav) }
        }
    }

    private fun unread() = runBlocking { (UserRepository.getServiceChatUnreadCount() as Result.Success).data }
    private fun mine() = synchronized(party.server) { party.server.csMessages.filter { it.userId == me && it.sender == "user" }.map { it.content } }

    private fun pick(file: File) {
        val activity = (compose as AndroidComposeTestRule<*, *>).activity as Activity
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // A staff reply waits as unread; opening the chat shows it with the staff's online status and
    // marks it read; my text reaches the server; a reply while the chat is open arrives by polling.
    @Test
    fun textChatWithStaff_unreadClearedOnOpen_replyArrivesByPolling() {
        party.server.staffReply(me, "您好，请问有什么可以帮您？")
        assertEquals(1, unread())

        showChat()
        party.waitForText("您好，请问有什么可以帮您？")
        party.waitForText("客服小美")
        compose.onNodeWithText("在线").assertExists()
        party.waitFor { unread() == 0 }

        compose.onNode(hasSetTextAction()).performTextInput("我想咨询会员")
        compose.onNodeWithContentDescription("发送").performClick()
        party.waitFor { mine() == listOf("我想咨询会员") }
        party.waitForText("我想咨询会员")

        party.server.staffReply(me, "会员可在我的页面开通")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        party.waitForText("会员可在我的页面开通")
    }

    // A long press on the attach button opens the image picker; the picked image is uploaded to the server,
    // sent to staff as its URL and shown in the chat.
    @Test
    fun sendImage_longPressPicksUploadsAndShows() {
        showChat()
        party.waitForText("您好，我是在线客服", substring = true)
        val image = File(party.context.cacheDir, "shot.png").apply { writeBytes(PNG) }
        val attach = compose.onNodeWithContentDescription("长按选图片")
        // The long-press timeout runs on the main looper: its clock is moved on while held.
        attach.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        attach.performTouchInput { up() }
        pick(image)
        party.waitFor { mine().size == 1 }
        assertEquals(true, mine()[0].startsWith(party.server.baseUrl + "uploads/"))
        assertArrayEquals(PNG, synchronized(party.server) { party.server.uploads.getValue(mine()[0].substringAfterLast('/')).bytes })
        party.waitFor { compose.onAllNodes(hasContentDescription("图片")).fetchSemanticsNodes().isNotEmpty() }
    }

    // A video (a short tap on the attach button) whose upload fails shows the failure on its card and is
    // sent on retry.
    @Test
    fun sendVideo_failedUploadRetried() {
        showChat()
        party.waitForText("您好，我是在线客服", substring = true)

        // The upload fails while the server can't be reached.
        val video = File(party.context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        ApiClient.baseUrl = "http://127.0.0.1:9/"
        compose.onNodeWithContentDescription("长按选图片").performClick()
        compose.waitForIdle()
        pick(video)
        party.waitForText("重试")
        assertEquals(0, mine().size)

        ApiClient.baseUrl = party.server.baseUrl
        compose.onNodeWithText("重试").performClick()
        party.waitFor { mine().size == 1 }
        assertEquals(true, mine()[0].endsWith(".mp4"))
        assertEquals(2048, synchronized(party.server) { party.server.uploads.getValue(mine()[0].substringAfterLast('/')).bytes.size })
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        )
    }
}
