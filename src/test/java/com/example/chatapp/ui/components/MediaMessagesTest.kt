package com.example.chatapp.ui.components

import android.Manifest
import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.ComponentActivityRegistered
import com.example.chatapp.data.Chat
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.User
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.screens.ChatDetailScreen
import com.example.chatapp.ui.screens.GroupMessageScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubserver.ChatServer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * Images, video and voice in the private chat, through ChatDetailScreen and
 * its ChatInputBar (group voice through GroupMessageScreen), against the server replacement. The camera roll is the
 * picker's answer: a file the test made. The microphone records nothing under Robolectric, so the
 * test writes the recorder's output file (VoiceRecorder is instrumented so its clock, which names
 * the file and times the recording, is Robolectric's).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp", instrumentedPackages = ["com.example.chatapp.util.VoiceRecorder"])
class MediaMessagesTest {
    @get:Rule(order = 0)
    val activityRegistered = ComponentActivityRegistered()

    // Effects run on the test (main) thread, as the app runs them on the main thread; a coroutine
    // resumed by a network thread comes back there too.
    @get:Rule(order = 1)
    val compose = createComposeRule(effectContext = StandardTestDispatcher())

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val phones = HashMap<String, String>()
    private lateinit var aliceId: String
    private lateinit var bobId: String
    private lateinit var chatId: String

    /** What the system pickers hand back: the test's own file, or the permission answer. */
    private var picked: Uri? = null
    private var micGranted = false
    private val launched = ArrayList<Any?>()

    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched += input
                dispatchResult(requestCode, if (input == Manifest.permission.RECORD_AUDIO) micGranted else picked)
            }
        }
    }

    @Before
    fun setUp() = runBlocking {
        SessionManager.init(context)
        ApiClient.baseUrl = server.baseUrl
        server.memberOnlyChat = false
        val n = System.nanoTime().toString().takeLast(7)
        aliceId = register("Alice", "138${n}1")
        bobId = register("Bob", "139${n}2")
        server.makeFriends(aliceId, bobId)
        loginAs(aliceId)
        chatId = (UserRepository.getOrCreateChat(bobId) as Result.Success).data
    }

    private suspend fun register(name: String, phone: String): String {
        (UserRepository.sendSmsCode(phone, "register") as? Result.Error)?.let { error(it.message) }
        val user = (UserRepository.register(name, phone, server.lastSmsCode(phone)!!, PASSWORD, "") as Result.Success).data
        phones[user.id] = phone
        return user.id
    }

    private fun loginAs(userId: String) = runBlocking {
        (UserRepository.login(phones.getValue(userId), PASSWORD, false) as? Result.Error)?.let { error(it.message) }
        LocalMessageRepository.getInstance(context).clearAllLocalData()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner, content = content)
    }

    private fun openChatWithBob() = show {
        ChatDetailScreen(Chat(chatId, User(bobId, "Bob", ""), "", ""), {}, { _, _ -> }, {}, {}, {}, {}, {})
    }

    private fun chatMessages() = synchronized(server) { server.chats.getValue(chatId).messages.toList() }

    private fun uploaded(url: String): ByteArray = synchronized(server) {
        server.uploads.getValue(url.substringAfterLast("/")).bytes
    }

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /** Opens the media panel and picks [option] (图片 or 视频); the picker answers with [uri]. */
    private fun pick(option: String, uri: Uri) {
        picked = uri
        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** A tap whose press reaches a tap detector before the release does (effects run queued). */
    private fun tap(node: SemanticsNodeInteraction) {
        node.performTouchInput { down(center) }
        compose.waitForIdle()
        node.performTouchInput { up() }
    }

    // An image picked in the private chat shows at once with its upload progress, is
    // compressed and uploaded, and the friend gets the message with the image's URL on the server.
    @Test
    fun imagePickedInPrivateChatIsUploadedAndReachesFriend() {
        openChatWithBob()
        pick("图片", Uri.fromFile(file("photo.png", PNG)))
        compose.waitUntil(10_000) { chatMessages().any { it.type == "image" } }
        val url = chatMessages().single { it.type == "image" }.content
        assertTrue(url, url.startsWith(server.baseUrl + "uploads/"))
        compose.waitUntilAtLeastOneExists(hasContentDescription("图片"), 10_000)
        assertTrue(uploaded(url).isNotEmpty())
        loginAs(bobId)
        val forBob = (runBlocking { UserRepository.listMessages(chatId) } as Result.Success).data
        assertEquals(url, forBob.single { it.type == "image" }.content)
    }

    // A video in the private chat goes through the OSS presign and the PUT, unchanged, and
    // is sent with the URL the presign made public; a video over 100 MB is refused before upload.
    @Test
    fun videoGoesThroughOssAndOverSizeIsRefused() {
        openChatWithBob()
        val big = File(context.cacheDir, "big.mp4")
        RandomAccessFile(big, "rw").use { it.setLength(100L * 1024 * 1024 + 1) }
        pick("视频", Uri.fromFile(big))
        compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "视频过大（超过100MB），无法上传" }
        big.delete()
        assertTrue(chatMessages().none { it.type == "video" })

        val clip = ByteArray(4096) { (it % 251).toByte() }
        pick("视频", Uri.fromFile(file("clip.mp4", clip)))
        compose.waitUntil(10_000) { chatMessages().any { it.type == "video" } }
        val url = chatMessages().single { it.type == "video" }.content.substringBefore("|")
        assertTrue(url, url.startsWith(server.baseUrl + "uploads/oss"))
        assertArrayEquals(clip, uploaded(url))
    }

    // Voice needs the microphone (refused: a toast and no voice mode); granted, holding
    // "按住 说话" records, and letting go uploads the recording and sends its URL and length; a
    // press the recorder can't use shows the failure toast and sends nothing.
    @Test
    fun holdToTalkRecordsUploadsAndSendsVoice() {
        openChatWithBob()
        compose.onNodeWithContentDescription("语音").performClick()
        compose.waitUntil(10_000) { Manifest.permission.RECORD_AUDIO in launched }
        compose.waitForIdle()
        assertEquals("请先授予录音权限", ShadowToast.getTextOfLatestToast())
        assertTrue(compose.onAllNodesWithTextCount("按住 说话") == 0)

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("语音").performClick()
        compose.waitUntilAtLeastOneExists(hasText("按住 说话"), 10_000)

        // A press shorter than a second gives a recording of length 0: nothing is sent.
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        compose.waitForIdle()
        compose.onNodeWithText("按住 说话").performTouchInput { up() }
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "录音启动失败，请检查麦克风权限" }

        val voice = ByteArray(2048) { (it * 7).toByte() }
        holdToTalk(voice)
        compose.waitUntil(10_000) { chatMessages().any { it.type == "voice" } }
        val (url, seconds) = chatMessages().single { it.type == "voice" }.content.split("|")
        assertTrue(seconds, seconds.toInt() in 3..4)
        assertArrayEquals(voice, uploaded(url))
    }

    // A voice message held in a group chat is sent plain, not burn-after-read.
    @Test
    fun groupVoiceIsNotBurnAfterRead() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val group = (runBlocking { UserRepository.createGroup("语音群", listOf(bobId), "") } as Result.Success).data
        show { GroupMessageScreen(GroupChat(group.id, "语音群", aliceId, memberCount = 2), {}) }
        compose.onNodeWithContentDescription("语音").performClick()
        compose.waitUntilAtLeastOneExists(hasText("按住 说话"), 10_000)
        holdToTalk(ByteArray(2048) { it.toByte() })
        val groupMessages = { synchronized(server) { server.groups.getValue(group.id).messages.toList() } }
        compose.waitUntil(10_000) { groupMessages().any { it.type == "voice" } }
        val sent = groupMessages().single { it.type == "voice" }
        assertFalse(sent.burn)
        // The screen's send ends once the server's copy is stored.
        compose.waitUntil(10_000) { runBlocking { LocalMessageRepository.getInstance(context).getMessageById(sent.id) } != null }
        compose.waitForIdle()
    }

    /** Holds "按住 说话" for three seconds; the recording is [voice]. */
    private fun holdToTalk(voice: ByteArray) {
        // The recorder names its file by the time it starts: every name from before the press to
        // after it holds the recording.
        val before = ShadowSystem.currentTimeMillis()
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        compose.waitUntilAtLeastOneExists(hasText("松开 发送"), 10_000)
        val after = ShadowSystem.currentTimeMillis()
        assertTrue(after - before < 10_000)
        for (t in before..after) File(context.cacheDir, "voice_$t.m4a").writeBytes(voice)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.onNodeWithText("按住 说话").performTouchInput { up() }
    }

    // Tapping a voice message fetches the recording from the server into the local store
    // and plays it from there.
    @Test
    fun voiceMessageIsFetchedAndPlayed() {
        val voice = ByteArray(1024) { (it * 3).toByte() }
        loginAs(bobId)
        val url = (runBlocking { UserRepository.uploadVoice(file("v.m4a", voice), 2, false) } as Result.Success).data
        runBlocking { UserRepository.sendMessage(chatId, "$url|2", "voice", false) }
        val msgId = chatMessages().single { it.type == "voice" }.id
        val played = ArrayList<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(2000, 0) }
        loginAs(aliceId)
        openChatWithBob()
        compose.waitUntilAtLeastOneExists(hasText("[语音] 2″"), 10_000)
        tap(compose.onNodeWithText("[语音] 2″"))
        // The store keeps the file under its own (first) context's files dir.
        val path = { runBlocking { LocalMessageRepository.getInstance(context).getMessageById(msgId) }?.localVoicePath.orEmpty() }
        compose.waitUntil(10_000) { path().endsWith("voices/$msgId.m4a") }
        assertArrayEquals(voice, File(path()).readBytes())
        compose.waitUntil(10_000) { DataSource.toDataSource(path()) in played }
    }

    // An image whose upload fails stays with 重发 and 删除; 重发 sends it once the server is
    // reachable, and 删除 takes a failed one away without sending it.
    @Test
    fun failedUploadIsRetriedOrDeleted() {
        openChatWithBob()
        ApiClient.baseUrl = "http://127.0.0.1:1/"
        pick("图片", Uri.fromFile(file("first.png", PNG)))
        compose.waitUntilAtLeastOneExists(hasContentDescription("重发"), 10_000)
        ApiClient.baseUrl = server.baseUrl
        compose.onNodeWithContentDescription("重发").performClick()
        compose.waitUntil(10_000) { chatMessages().any { it.type == "image" } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("重发")).fetchSemanticsNodes().isEmpty() }

        ApiClient.baseUrl = "http://127.0.0.1:1/"
        pick("图片", Uri.fromFile(file("second.png", PNG)))
        compose.waitUntilAtLeastOneExists(hasText("删除"), 10_000)
        ApiClient.baseUrl = server.baseUrl
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("重发")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, chatMessages().count { it.type == "image" })
        assertFalse(runBlocking { LocalMessageRepository.getInstance(context).getMessagesByChatId(chatId) }.any { it.uploadStatus == "FAILED" })
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size

    companion object {
        const val PASSWORD = "pass1234"

        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        )

        lateinit var server: ChatServer

        @BeforeClass @JvmStatic
        fun startServer() { server = ChatServer().start() }

        @AfterClass @JvmStatic
        fun stopServer() { server.shutdown() }
    }
}
