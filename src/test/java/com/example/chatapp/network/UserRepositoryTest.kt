/*
 * Exercises UserRepository and FileRepository as the app calls them, against a fresh ChatServer
 * started for each test, with ApiClient.baseUrl pointed at it. SessionManager is process-wide
 * state, so setUp clears it, and every later call carries whatever token it holds. Most tests
 * first go through registerAndLogin (SMS code, register, login); actAs then swaps the session to a
 * second user with a token the server mints directly. The ok and err helpers unwrap each Result,
 * so one that goes the wrong way fails the test with the server's own text.
 */
package com.example.chatapp.network

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.ChatServer
import java.io.File
import java.net.ServerSocket

/**
 * The network layer as the app calls it: UserRepository against the server replacement (stubs/), the base URL set at
 * run time, the token carried by AuthInterceptor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserRepositoryTest {

    private lateinit var server: ChatServer

    @Before
    fun setUp() {
        // SessionManager needs an application context before it can store anything.
        SessionManager.init(RuntimeEnvironment.getApplication())
        // Clears any token and user id left in the shared SessionManager by an earlier test.
        SessionManager.clear()
        // A new server per test, shut down in tearDown, so users, chats and uploads never carry
        // over between tests.
        server = ChatServer().start()
        ApiClient.baseUrl = server.baseUrl
        // A no-op listener, so a 401 here doesn't reach a callback installed by an earlier test;
        // error_unauthorizedReachesTokenInvalidCallback installs its own.
        AuthInterceptor.setOnTokenInvalid { }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Returns Success's data; on Error it throws AssertionError carrying the error's message, so
     * the failure shows the server's wording.
     */
    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    /**
     * The mirror of ok: returns the Error, and throws if the call unexpectedly succeeded.
     */
    private fun <T> Result<T>.err(): Result.Error {
        if (this is Result.Success) throw AssertionError("expected Error, got Success($data)")
        return this as Result.Error
    }

    /** A second party, logged in as the app would be. */
    private fun actAs(userId: String) {
        // The token comes straight from the server without a login request; every repository call
        // after this runs as userId.
        SessionManager.token = server.tokenFor(userId)
        SessionManager.userId = userId
    }

    /**
     * Runs the app's sign-up path: it reads the code the server recorded for the phone, registers
     * with it, logs in, and returns the id from the login response.
     */
    private fun registerAndLogin(phone: String, name: String): String = runBlocking {
        UserRepository.sendSmsCode(phone, "register").ok()
        val code = server.lastSmsCode(phone)!!
        UserRepository.register(name, phone, code, "secret1", "").ok()
        UserRepository.login(phone, "secret1", false).ok().id
    }

    /**
     * Written into the app's cache dir, so the upload calls get a real file to read.
     */
    private fun tempFile(name: String, bytes: ByteArray) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun auth_registerLoginProfileLogout() = runBlocking {
        val id = registerAndLogin("13800000001", "小明")
        assertFalse(SessionManager.token.isNullOrEmpty())
        assertEquals(id, SessionManager.userId)
        assertEquals("小明", UserRepository.getProfile().ok().name)

        // After logout the session no longer counts as logged in, and an authenticated call such
        // as getProfile comes back as an Error.
        UserRepository.logout()
        assertFalse(SessionManager.isLoggedIn())
        assertTrue(UserRepository.getProfile() is Result.Error)
    }

    @Test
    fun auth_wrongPasswordGivesServerTextAndRemainingAttempts() = runBlocking {
        registerAndLogin("13800000002", "小红")
        // The error keeps the server's message and its remaining count; after one wrong attempt
        // the test expects 7.
        val error = UserRepository.login("13800000002", "wrong", false).err()
        assertEquals("密码错误", error.message)
        assertEquals(7, error.remaining)
    }

    @Test
    fun friends_requestAcceptedMakesBothFriends() = runBlocking {
        val b = server.addUser("小刚", "13800000004", "pw")
        val a = registerAndLogin("13800000003", "小明")
        assertEquals("申请已发送", UserRepository.sendFriendRequest(b, "你好").ok())

        // Switches to the addressee, who must see exactly one pending request, sent by a.
        actAs(b)
        val request = UserRepository.listFriendRequests().ok().single()
        assertEquals(a, request.user_id)
        assertEquals(1, UserRepository.countUnreadFriendRequests())
        UserRepository.acceptFriendRequest(request.id).ok()
        // Once accepted, b's friend list holds exactly a.
        assertEquals(listOf(a), UserRepository.getFriends().ok().map { it.id })
    }

    @Test
    fun messages_sendListRecall() = runBlocking {
        val b = server.addUser("小刚", "13800000006", "pw")
        registerAndLogin("13800000005", "小明")
        UserRepository.sendFriendRequest(b, "你好").ok()
        actAs(b)
        UserRepository.acceptFriendRequest(UserRepository.listFriendRequests().ok().single().id).ok()

        // Called as b with a's id, which is looked up by phone, so this is the chat between the
        // two friends.
        val chatId = UserRepository.getOrCreateChat(server.userIdByPhone("13800000005")!!).ok()
        val sent = UserRepository.sendMessage(chatId, "晚上好").ok()
        assertEquals(listOf("晚上好"), UserRepository.listMessages(chatId).ok().map { it.content })

        UserRepository.recallMessage(sent.id).ok()
        // The recall shows up in the recall events as an entry for the sent message's id.
        assertTrue(UserRepository.getRecallEvents("").ok().any { it.message_id == sent.id })
    }

    @Test
    fun groups_createSendRename() = runBlocking {
        val b = server.addUser("小刚", "13800000008", "pw")
        registerAndLogin("13800000007", "小明")
        // The group is created with b as its one listed member, and the creator is the logged-in
        // user.
        val groupId = UserRepository.createGroup("周末爬山", listOf(b), "").ok().id

        assertEquals(listOf(groupId), UserRepository.listGroups().ok().map { it.id })
        UserRepository.sendGroupMessage(groupId, "几点出发").ok()
        assertEquals("几点出发", UserRepository.listGroupMessages(groupId).ok().last().content)

        // The nulls leave those fields as they were, so only the name changes and getGroupDetail
        // reads it back.
        UserRepository.updateGroup(groupId, null, "周日爬山", null).ok()
        assertEquals("周日爬山", UserRepository.getGroupDetail(groupId).ok().name)
    }

    @Test
    fun posts_publishWithImageLikeComment() = runBlocking {
        registerAndLogin("13800000009", "小明")
        val image = UserRepository.uploadPostImage(tempFile("p.jpg", byteArrayOf(1, 2, 3))).ok()
        val post = UserRepository.createPost("今天天气很好", listOf(image), "").ok()

        // Page 1 of size 20 holds exactly the one post just published.
        assertEquals(listOf(post.id), UserRepository.listPosts(1, 20).ok().list.map { it.id })
        assertTrue(UserRepository.togglePostLike(post.id, "like").ok().is_liked)
        UserRepository.addComment(post.id, "真不错").ok()
        assertEquals(listOf("真不错"), UserRepository.listPostComments(post.id, 1, 20).ok().map { it.content })
        assertEquals(1, UserRepository.getPostDetail(post.id).ok().likes)
    }

    @Test
    fun uploads_imageServedBackFromTheServer() = runBlocking {
        registerAndLogin("13800000010", "小明")
        // The byte values run 0..255 and wrap, so index 300 holds 44; the pattern lets a truncated
        // or shifted download fail the array comparison.
        val bytes = ByteArray(2048) { it.toByte() }
        val url = UserRepository.uploadImage(tempFile("a.png", bytes)).ok()
        assertTrue(url.startsWith(server.baseUrl))

        // A plain OkHttpClient without AuthInterceptor, so the file is fetched with no token and
        // compared byte for byte with what was uploaded.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
        assertTrue(UserRepository.uploadVoice(tempFile("v.m4a", bytes), 3, false).ok().startsWith(server.baseUrl))
    }

    @Test
    fun uploads_groupAvatarNotUploadedAgainWhenUnchanged() = runBlocking {
        registerAndLogin("13800000015", "小明")
        val bytes = byteArrayOf(9, 8, 7)
        // The first call uploads and returns a URL; the server's upload count is noted right after
        // it.
        val url = FileRepository.uploadImageIfChanged(bytes, "avatar.jpg", "", "3_24").ok()
        val stored = synchronized(server) { server.uploads.size }

        // The same bytes with the same last argument and the URL just returned give that URL back,
        // and the server stores no new upload.
        assertEquals(url, FileRepository.uploadImageIfChanged(bytes, "avatar.jpg", url, "3_24").ok())
        assertEquals(stored, synchronized(server) { server.uploads.size })
        // Different bytes and a different last argument produce an upload with a new URL.
        assertTrue(FileRepository.uploadImageIfChanged(byteArrayOf(1), "avatar.jpg", url, "1_1").ok() != url)
    }

    @Test
    fun settings_updateIsReadBack() = runBlocking {
        registerAndLogin("13800000011", "小明")
        // A new account starts with phone_visible false, and the partial map changes only that
        // key.
        assertFalse(UserRepository.getSettings().ok().phone_visible)
        UserRepository.updateSettings(mapOf("phone_visible" to true)).ok()
        assertTrue(UserRepository.getSettings().ok().phone_visible)
    }

    @Test
    fun membership_grantedOnlyOnceTheOrderIsPaid() = runBlocking {
        registerAndLogin("13800000012", "小明")
        val order = UserRepository.createOrder("monthly", "alipay").ok()
        // Confirming before payment fails with the server's 订单未支付, and membership stays off.
        assertEquals("订单未支付", UserRepository.confirmPayResult(order.order_id, true).err().message)
        assertFalse(UserRepository.getMembership().ok().is_member)

        // Marks the order paid on the server side only; the confirm after it is what makes
        // getMembership report a member.
        server.markOrderPaid(order.order_id)
        UserRepository.confirmPayResult(order.order_id, true).ok()
        assertTrue(UserRepository.getMembership().ok().is_member)
    }

    @Test
    fun admin_staffOnly() = runBlocking {
        val id = registerAndLogin("13800000013", "小明")
        // A non-staff account is refused with a non-empty message; makeStaff then opens the same
        // call.
        assertTrue(UserRepository.adminListUsers(1, 20).err().message.isNotEmpty())

        server.makeStaff(id)
        assertEquals(listOf(id), UserRepository.adminListUsers(1, 20).ok().list.map { it.id })
        UserRepository.adminSetMember(id, true, "").ok()
        assertTrue(UserRepository.getProfile().ok().isMember)
        assertEquals("小明", UserRepository.getAdminStatus().ok().adminName)
    }

    @Test
    fun error_unauthorizedReachesTokenInvalidCallback() = runBlocking {
        var invalid = false
        AuthInterceptor.setOnTokenInvalid { invalid = true }
        // A token the server never issued, so the server answers 401, and the interceptor calls
        // the listener installed just above.
        SessionManager.token = "expired"
        assertEquals("登录已过期，请重新登录", UserRepository.getProfile().err().message)
        assertTrue(invalid)
    }

    @Test
    fun error_networkFailure() = runBlocking {
        // Binds a free port and closes it at once, so nothing is listening there and the connect
        // fails.
        val port = ServerSocket(0).use { it.localPort }
        ApiClient.baseUrl = "http://127.0.0.1:$port/"
        assertEquals("无法连接服务器，请检查网络", UserRepository.getProfile().err().message)
    }

    @Test
    fun error_businessCodeInA2xxBody() = runBlocking {
        // MockWebServer answers in order: first a 2xx body with a business code of 400, then a 500
        // that isn't JSON.
        MockWebServer().use { mock ->
            mock.enqueue(MockResponse().setBody("""{"code":400,"message":"验证码错误","error":"验证码已过期","data":null}"""))
            mock.enqueue(MockResponse().setResponseCode(500).setBody("not json"))
            ApiClient.baseUrl = mock.url("/").toString()
            // From the 2xx body the repository reports the error field, 验证码已过期, not the message
            // field.
            assertEquals("验证码已过期", UserRepository.resetPassword("13800000014", "000000", "pw").err().message)
            // With no JSON to read, the repository falls back to its own text, 重置失败.
            assertEquals("重置失败", UserRepository.resetPassword("13800000014", "000000", "pw").err().message)
        }
    }
}
