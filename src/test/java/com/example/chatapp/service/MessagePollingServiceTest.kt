/*
 * Runs MessagePollingService and HeartbeatService through Robolectric's ServiceController against
 * a fresh ChatServer per test. Another user sends messages through the server or over raw HTTP
 * with its own token. Results are read from LocalMessageRepository, the service's per-chat flow,
 * the shadow NotificationManager and the broadcast intents. loginAndStartService must save the
 * session and open the chat's flow before the service starts. waitUntil drains the main looper on
 * every poll, so work the service queues on the main thread can run while the test waits.
 */
package com.example.chatapp.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.SessionManager
import com.example.chatapp.util.LogoutHandler
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.ChatServer
import stubserver.RecallEvent

/**
 * Background sync and heartbeat, through the services as the app starts them,
 * against the server replacement in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class MessagePollingServiceTest {
    private lateinit var server: ChatServer
    private lateinit var app: Application
    /**
     * A client without the app's interceptor, used to act as the other user with its own bearer
     * token.
     */
    private val http = OkHttpClient()
    /**
     * Null until a test starts the service, so tearDown destroys only the services that were
     * actually built.
     */
    private var polling: ServiceController<MessagePollingService>? = null
    private var heartbeat: ServiceController<HeartbeatService>? = null

    private lateinit var me: String
    private lateinit var other: String
    private lateinit var otherToken: String
    private lateinit var chatId: String

    @Before
    fun setUp() {
        server = ChatServer().start()
        app = ApplicationProvider.getApplicationContext()
        ApiClient.baseUrl = server.baseUrl
        me = server.addUser("小明", "13800000001", "secret1")
        other = server.addUser("老王", "13800000002", "secret2")
        otherToken = server.tokenFor(other)
        // The other user opens the chat with me, and its id is read from the data.id of the JSON
        // reply.
        chatId = call("POST", "api/chats/get_or_create", otherToken, """{"target_id":"$me"}""")
            .getAsJsonObject("data").get("id").asString
    }

    @After
    fun tearDown() {
        polling?.destroy()
        heartbeat?.destroy()
        server.shutdown()
    }

    @Test
    fun messageFromAnotherUserReachesStoreAndFlowThroughPollingAndWebSocket() {
        // Sent before the service runs: only the polling sync can bring it in.
        val polled = send("你好")
        loginAndStartService()
        waitUntil(15_000) { stored(polled)?.content == "你好" && inFlow(polled)?.content == "你好" }

        // Sent once the socket is open: the push arrives well before the next 5 s poll.
        waitUntil(10_000) { synchronized(server) { server.sockets[me].orEmpty().isNotEmpty() } }
        val pushed = send("在吗")
        waitUntil(4_000) { stored(pushed)?.content == "在吗" && inFlow(pushed)?.content == "在吗" }
        // The sender was the other user, so the copy in the flow isn't marked as my own.
        assertFalse(inFlow(pushed)!!.isSelf)
    }

    @Test
    fun newMessageAndFriendRequestNotifyUnlessTheChatIsViewedOrNotificationsAreOff() {
        loginAndStartService()
        waitUntil(10_000) { synchronized(server) { server.sockets[me].orEmpty().isNotEmpty() } }
        send("晚上吃饭吗")
        waitUntil(4_000) { "晚上吃饭吗" in notificationTexts() }
        // A second friend's notification leaves the first one opening its own chat.
        server.sendText(server.addUser("小李", "13800000003", "secret3"), me, "我是小李")
        waitUntil(4_000) { "我是小李" in notificationTexts() }
        // Picks the notification for the first message out of everything posted; its content
        // intent must still carry the first sender's friendId after the second sender's
        // notification.
        val first = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "晚上吃饭吗" }
        assertEquals(other, shadowOf(first.contentIntent).savedIntent.getStringExtra("friendId"))

        // While this chat counts as the one being viewed, its messages post no notification;
        // resetting it to null lets the friend request below notify.
        MessagePollingService.setCurrentViewingChatId(chatId)
        assertNotNotified("我在看这个聊天")
        MessagePollingService.setCurrentViewingChatId(null)

        call("POST", "api/friend_requests", otherToken, """{"target_id":"$me","message":"我是老王"}""")
        // The friend request notification reads as the sender's name, a colon, then the request's
        // message.
        waitUntil(12_000) { "老王: 我是老王" in notificationTexts() }

        // With notifications switched off in the session, even a message in a chat nobody is
        // viewing posts nothing.
        SessionManager.notificationEnabled = false
        assertNotNotified("通知已关闭")
    }

    // The service's app-icon badge counts as ChatApp's poll does: unread chats and groups plus pending requests.
    @Test
    fun badgeCountsUnreadChatsAndPendingRequests() {
        // Both are in place before the service starts: one unread chat plus one pending request,
        // so the badge must reach 1 + 1 = 2.
        send("有空吗")
        call("POST", "api/friend_requests", otherToken, """{"target_id":"$me","message":"我是老王"}""")
        loginAndStartService()
        waitUntil(15_000) {
            shadowOf(app).broadcastIntents.lastOrNull { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
                ?.getIntExtra("badge_count", -1) == 2
        }
    }

    @Test
    fun recallBySenderMarksLocalCopyRecalled() {
        val id = send("发错了")
        loginAndStartService()
        waitUntil(15_000) { stored(id) != null && inFlow(id) != null }

        // OkHttp won't build a PUT without a body, so an empty string is passed instead of null.
        call("PUT", "api/messages/recall?message_id=$id", otherToken, "")
        waitUntil(15_000) { stored(id)?.isRecalled == true && inFlow(id)?.isRecalled == true }
    }

    // The server stamps recalls by its own clock, here a second behind this device's: each one still arrives.
    @Test
    fun recallEventsStampedByTheServersClockAllArrive() {
        val ids = listOf(send("一"), send("二"))
        loginAndStartService()
        waitUntil(15_000) { ids.all { stored(it) != null } }
        for (id in ids) {
            // The event is added straight to the server's list, stamped 1000 ms behind this
            // device's clock; each recall must reach the store before the next one is added.
            synchronized(server) { server.recallEvents += RecallEvent(id, chatId, "", false, System.currentTimeMillis() - 1000) }
            waitUntil(15_000) { stored(id)?.isRecalled == true }
        }
    }

    @Test
    fun heartbeatAnswered401CallsLogoutListener() {
        // A token the server never issued, so the heartbeat is answered with 401.
        SessionManager.saveLoginInfo("expired-token", me)
        var reason: String? = null
        // The listener does the app's forced logout and records the reason, so the test can check
        // both the reason and the cleared session.
        HeartbeatManager.getInstance(app).setLogoutListener { r, message ->
            LogoutHandler.handleForceLogout(app, r, message)
            reason = r
        }
        heartbeat = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        waitUntil(10_000) { reason != null }
        assertEquals("401", reason)
        assertFalse(SessionManager.isLoggedIn())
    }

    private fun loginAndStartService() {
        SessionManager.saveLoginInfo(server.tokenFor(me), me)
        // The chat screen opens the chat's flow before messages arrive.
        MessagePollingService.initChatMessageFlow(chatId, emptyList())
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        polling = Robolectric.buildService(MessagePollingService::class.java).create().startCommand(0, 1)
    }

    /**
     * Returns the id the server gave the message.
     */
    private fun send(text: String): String = server.sendText(other, me, text)

    private fun stored(id: String): LocalMessage? = runBlocking { LocalMessageRepository.getInstance(app).getMessageById(id) }

    /**
     * first() takes the flow's current list, and the message is looked up in it by id.
     */
    private fun inFlow(id: String): LocalMessage? =
        runBlocking { MessagePollingService.getChatMessagesFlow(chatId).first() }.firstOrNull { it.messageId == id }

    private fun notificationTexts(): List<String?> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }

    /** Sends [text] and waits until it is stored and the sync it sets off has updated the chat, then checks no notification shows it. */
    private fun assertNotNotified(text: String) {
        val id = send(text)
        waitUntil(10_000) {
            // The chat's lastMessage becoming this text shows the sync has processed it, so a
            // missing notification isn't just a late one.
            stored(id) != null && runBlocking { LocalMessageRepository.getInstance(app).getAllLocalChats() }
                .any { it.chatId == chatId && it.lastMessage == text }
        }
        // Gives any notification still queued time to post before its absence is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(text in notificationTexts())
    }

    private fun waitUntil(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idles the looper before each check, so main-thread work runs before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is checked once more before the deadline check, so a result that
            // arrives right at the timeout still passes.
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun call(method: String, path: String, token: String, json: String? = null): JsonObject {
        // A null json gives a null body, which OkHttp accepts only for methods that take no body.
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(server.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, body).build()
        // The response is closed by use once its body has been parsed into a JSON object.
        http.newCall(request).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
}
