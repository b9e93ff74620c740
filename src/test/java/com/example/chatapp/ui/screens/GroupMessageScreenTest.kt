package com.example.chatapp.ui.screens

import android.content.ClipboardManager
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.GroupMessageDestination
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.Dispatchers
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubserver.ChatServer
import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The group chat at group_detail/{groupId}, reached through its route body
 * GroupMessageDestination as ChatApp's NavHost reaches it, against the server replacement. Alice owns
 * a group with Bob and Carol; each is registered and logged in through UserRepository.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class GroupMessageScreenTest {
    /**
     * The manifest declares no bare ComponentActivity, which the compose rule starts: add it first.
     * Effects run on the main thread, as in the app (Room and OkHttp would otherwise resume them on
     * their own threads).
     */
    private val compose = createComposeRule(effectContext = Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
                )
                base.evaluate()
            }
        }
    }.around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var nav: NavHostController
    private lateinit var aliceId: String
    private lateinit var bobId: String
    private lateinit var carolId: String
    private lateinit var groupId: String
    private val phones = HashMap<String, String>()

    @Before
    fun setUp() = runBlocking {
        SessionManager.init(context)
        ApiClient.baseUrl = server.baseUrl
        val n = System.nanoTime().toString().takeLast(7)
        aliceId = register("Alice", "136$n")
        bobId = register("Bob", "137$n")
        carolId = register("Carol", "135$n")
        loginAs(aliceId)
        groupId = UserRepository.createGroup("周末爬山", listOf(bobId, carolId), "").ok().id
    }

    private fun <T> Result<T>.ok(): T = when (this) {
        is Result.Success -> data
        is Result.Error -> error(message)
    }

    private suspend fun register(name: String, phone: String): String {
        UserRepository.sendSmsCode(phone, "register").ok()
        val user = UserRepository.register(name, phone, server.lastSmsCode(phone)!!, PASSWORD, "").ok()
        phones[user.id] = phone
        return user.id
    }

    /** Logs the app in as [userId] and starts from an empty local store, as on a fresh login. */
    private fun loginAs(userId: String) = runBlocking {
        UserRepository.login(phones.getValue(userId), PASSWORD, false).ok()
        LocalMessageRepository.getInstance(context).clearAllLocalData()
    }

    /** [userId] sends [text] to the group through the app's own call; returns the message. */
    private fun sendAs(userId: String, text: String, type: String = "text", burn: Boolean = false): GroupMessageDTO {
        loginAs(userId)
        return runBlocking { UserRepository.sendGroupMessage(groupId, text, type, burn).ok() }
    }

    /** Shows the group chat as [userId]; other routes are stand-ins that show their route. */
    private fun openGroup(userId: String = aliceId) {
        loginAs(userId)
        val convo = GroupChatConversation(GroupChat(groupId, "周末爬山", aliceId, memberCount = 3), "", "")
        val groupConvoList = mutableStateOf(listOf(convo))
        show {
            nav = rememberNavController()
            NavHost(nav, startDestination = "group_detail/{groupId}") {
                composable(
                    "group_detail/{groupId}",
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType; defaultValue = groupId })
                ) { GroupMessageDestination(groupConvoList, nav)(this, it) }
                for (route in listOf("friend_detail/{userId}?source={source}", "group_info/{groupId}", "post_detail/{postId}",
                    "forward/{messageIds}/{isGroup}")) {
                    composable(route) { Text("route:" + route.substringBefore("/")) }
                }
            }
        }
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent(content)

    // The message list is clickable (a tap hides the keyboard), which merges its rows' texts into
    // one node: messages are found in the unmerged tree.
    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { count(text, substring = true) > 0 }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitGone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }

    /** A long press: the gesture's timeout runs on the main looper, so its clock is moved on while held. */
    private fun longPress(node: SemanticsNodeInteraction) {
        node.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        node.performTouchInput { up() }
    }

    private fun menu(onMessage: String, action: String) {
        longPress(waitFor(onMessage))
        compose.onNodeWithText(action).performClick()
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route
    private fun arg(name: String) = nav.currentBackStackEntry!!.arguments!!.getString(name)

    private fun serverMessages() = synchronized(server) { server.groups.getValue(groupId).messages.toList() }

    /** The group's history as [userId] gets it from the server. */
    private fun historyOf(userId: String): List<GroupMessageDTO> {
        loginAs(userId)
        return runBlocking { UserRepository.listGroupMessages(groupId).ok() }
    }

    private fun input() = compose.onNode(hasSetTextAction())

    // The history (the creation notice and Bob's message) loads from the server, under the group's title.
    @Test
    fun opensGroupAndLoadsHistory() {
        sendAs(bobId, "大家好")
        openGroup()
        waitFor("大家好")
        waitFor("邀请")
        compose.onNodeWithText("周末爬山").assertExists()
        compose.onNodeWithText("(3人)").assertExists()
    }

    // Text with an @-mention typed in the input bar shows at once, while the server has not
    // yet answered the send, then reaches Bob; the server's copy replaces the one shown.
    @Test
    fun textWithMentionShowsAtOnceThenReachesMembers() {
        val text = "@Bob 明早八点东门集合"
        openGroup()
        waitFor("邀请")
        val slow = server.hold("POST", "api/group_messages")
        try {
            input().performTextInput(text)
            compose.onNodeWithText("发送").performClick()
            // The input empties when the send returns, i.e. at once: then the text is the list's.
            waitLooping { count(text) == 1 && compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
            assertTrue(serverMessages().none { it.content == text })
        } finally {
            slow.countDown()
        }
        waitLooping { serverMessages().any { it.content == text } }
        val id = serverMessages().last().id
        waitLooping { runBlocking { LocalMessageRepository.getInstance(context).getMessagesByChatId(groupId) }.filter { it.content == text }.map { it.messageId } == listOf(id) }
        assertEquals(1, count(text))
        assertEquals(text, historyOf(bobId).last().content)
    }

    /**
     * Waits (in real time: the server answers on other threads) until [condition] holds, running
     * the main looper, where the screen's coroutines resume, while waiting.
     */
    private fun waitLooping(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // Quoting a member's message shows its source (sender and text) above the input.
    @Test
    fun quoteShowsItsSource() {
        sendAs(bobId, "几点出发？")
        openGroup()
        menu("几点出发？", "引用")
        compose.waitUntil(5_000) { count("几点出发？") == 2 }
        assertEquals(2, count("Bob")) // the sender's label in the list and in the quote
    }

    // A failed image upload shows retry; retry sends it to the group, where Bob gets it.
    @Test
    fun failedImageIsRetriedIntoTheGroup() {
        loginAs(aliceId)
        val file = File(context.cacheDir, "group_failed.png").apply { writeBytes(PNG) }
        runBlocking {
            LocalMessageRepository.getInstance(context).insertMessage(
                LocalMessage(messageId = "img_pending_g1", chatId = groupId, senderId = aliceId, senderName = "Alice",
                    senderAvatar = "", content = file.absolutePath, type = "image", sendTime = TimeFormat.nowString(),
                    isSelf = true, localImagePath = file.absolutePath, uploadStatus = "FAILED")
            )
        }
        openGroupKeepingStore()
        waitFor("发送失败，点击重试")
        compose.onNodeWithContentDescription("重试").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it.type == "image" && it.senderId == aliceId } }
        assertTrue(historyOf(bobId).any { it.type == "image" && it.sender_id == aliceId })
    }

    // A failed upload can be deleted instead; it leaves the chat and the local store.
    @Test
    fun failedUploadIsDeleted() {
        loginAs(aliceId)
        val file = File(context.cacheDir, "group_failed2.png").apply { writeBytes(PNG) }
        runBlocking {
            LocalMessageRepository.getInstance(context).insertMessage(
                LocalMessage(messageId = "img_pending_g2", chatId = groupId, senderId = aliceId, senderName = "Alice",
                    senderAvatar = "", content = file.absolutePath, type = "image", sendTime = TimeFormat.nowString(),
                    isSelf = true, localImagePath = file.absolutePath, uploadStatus = "FAILED")
            )
        }
        openGroupKeepingStore()
        waitFor("发送失败，点击重试")
        compose.onNodeWithText("删除").performClick()
        waitGone("发送失败，点击重试")
        compose.waitUntil(10_000) {
            runBlocking { LocalMessageRepository.getInstance(context).getMessageById("img_pending_g2") } == null
        }
    }

    /** Like [openGroup] for Alice, without clearing the local store first. */
    private fun openGroupKeepingStore() {
        val convo = GroupChatConversation(GroupChat(groupId, "周末爬山", aliceId, memberCount = 3), "", "")
        val groupConvoList = mutableStateOf(listOf(convo))
        show {
            nav = rememberNavController()
            NavHost(nav, startDestination = "group_detail/{groupId}") {
                composable(
                    "group_detail/{groupId}",
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType; defaultValue = groupId })
                ) { GroupMessageDestination(groupConvoList, nav)(this, it) }
            }
        }
    }

    // Bob's burn-after-read image shows unopened; Alice views it (the server marks it viewed)
    // for the 10 s countdown, after which it is burned for her and opens only the burned notice.
    @Test
    fun burnAfterReadImageIsViewedThenBurned() {
        val msg = sendAs(bobId, server.baseUrl + "uploads/none.png", type = "image", burn = true)
        openGroup()
        waitFor("点击查看").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("阅后即焚图片"), 5_000)
        waitFor("10s")
        compose.waitUntil(10_000) { serverMessages().first { it.id == msg.id }.viewedAt > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitFor("已阅即焚")
        assertEquals(0, compose.onAllNodes(hasContentDescription("阅后即焚图片")).fetchSemanticsNodes().size)
        runBlocking { assertTrue(LocalMessageRepository.getInstance(context).getMessageById(msg.id)!!.isBurned) }
        waitFor("已阅即焚").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("阅后已焚"), 5_000)
    }

    // The long-press menu offers its six actions; copy puts the text on the clipboard.
    @Test
    fun longPressMenuCopiesText() {
        sendAs(bobId, "集合点：东门")
        openGroup()
        longPress(waitFor("集合点：东门"))
        for (action in listOf("复制", "转发", "撤回", "多选", "引用", "删除")) compose.onNodeWithText(action).assertExists()
        compose.onNodeWithText("复制").performClick()
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("集合点：东门", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    // Alice recalls her message; it shows as recalled to her and to Carol, and she can edit its text again at once.
    @Test
    fun recalledMessageShowsAsRecalled_andReEdits() {
        sendAs(aliceId, "发错了")
        openGroup()
        menu("发错了", "撤回")
        waitFor("该消息已被撤回")
        compose.waitUntil(10_000) { serverMessages().any { it.recalledAt > 0 } }
        assertTrue(historyOf(carolId).single { it.sender_id == aliceId && it.type == "text" }.is_recalled)
        compose.onNodeWithText("重新编辑", substring = true).performClick()
        input().assert(hasText("发错了"))
    }

    // The owner (an admin) deletes Bob's message: it leaves her chat and her store, Bob keeps it.
    @Test
    fun adminDeleteRemovesMessageLocally() {
        val msg = sendAs(bobId, "广告消息")
        openGroup()
        menu("广告消息", "删除")
        waitGone("广告消息")
        compose.waitUntil(10_000) { serverMessages().first { it.id == msg.id }.hiddenFor.contains(aliceId) }
        runBlocking { assertTrue(LocalMessageRepository.getInstance(context).getMessageById(msg.id)?.isDeleted != false) }
        assertTrue(historyOf(bobId).any { it.id == msg.id })
    }

    // Multi-select two messages, forward them to forward/{ids}/true, then delete them.
    @Test
    fun multiSelectForwardsAndDeletes() {
        val first = sendAs(bobId, "第一条").id
        val second = sendAs(carolId, "第二条").id
        openGroup()
        menu("第一条", "多选")
        waitFor("1 条已选")
        waitFor("第二条").performClick()
        waitFor("2 条已选")
        compose.onNodeWithText("转发").performClick()
        compose.waitUntil(5_000) { route() == "forward/{messageIds}/{isGroup}" }
        assertEquals(setOf(first, second), arg("messageIds")!!.split(",").toSet())
        assertEquals("true", arg("isGroup"))
        compose.runOnUiThread { nav.popBackStack() }

        menu("第一条", "多选")
        waitFor("第二条").performClick()
        compose.onNodeWithText("删除").performClick()
        waitGone("第二条")
        waitGone("第一条")
        assertTrue(serverMessages().filter { it.id in setOf(first, second) }.all { aliceId in it.hiddenFor })
    }

    // Forwarding one message opens forward/{id}/true.
    @Test
    fun forwardsOneMessage() {
        val msg = sendAs(bobId, "转给别的群")
        openGroup()
        menu("转给别的群", "转发")
        compose.waitUntil(5_000) { route() == "forward/{messageIds}/{isGroup}" }
        assertEquals(msg.id, arg("messageIds"))
        assertEquals("true", arg("isGroup"))
    }

    // A member's avatar opens that member's profile.
    @Test
    fun memberAvatarOpensProfile() {
        sendAs(bobId, "我是Bob")
        openGroup()
        waitFor("我是Bob")
        compose.onAllNodes(hasText("B"), useUnmergedTree = true)[0].performClick() // no picture: his initial
        compose.waitUntil(5_000) { route() == "friend_detail/{userId}?source={source}" }
        assertEquals(bobId, arg("userId"))
    }

    // The ⋯ button opens the group's info.
    @Test
    fun moreButtonOpensGroupInfo() {
        openGroup()
        waitFor("周末爬山")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitUntil(5_000) { route() == "group_info/{groupId}" }
        assertEquals(groupId, arg("groupId"))
    }

    // An image opens full screen; 保存 downloads it from the server into the gallery
    // (the host's MediaStore, as Robolectric's content resolver records it); the preview closes again.
    @Test
    fun imageOpensInPreviewAndSavesToGallery() {
        loginAs(bobId)
        val url = runBlocking { UserRepository.uploadImage(File(context.cacheDir, "view.png").apply { writeBytes(PNG) }, true).ok() }
        sendAs(bobId, url, type = "image")
        openGroup()
        compose.waitUntilAtLeastOneExists(hasContentDescription("图片"), 10_000)
        compose.onNodeWithContentDescription("图片").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("图片预览"), 5_000)
        compose.onNodeWithContentDescription("保存").performClick()
        waitLooping { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH)
        val saved = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(Environment.DIRECTORY_PICTURES, c.getString(1).trimEnd('/'))
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
        }
        assertArrayEquals(PNG, context.contentResolver.openInputStream(saved)!!.use { it.readBytes() })
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("图片预览")).fetchSemanticsNodes().isEmpty() }
        assertFalse(compose.onAllNodes(hasContentDescription("保存")).fetchSemanticsNodes().isNotEmpty())
    }

    companion object {
        const val PASSWORD = "pass1234"
        lateinit var server: ChatServer

        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        )

        @BeforeClass @JvmStatic
        fun startServer() { server = ChatServer().start() }

        @AfterClass @JvmStatic
        fun stopServer() { server.shutdown() }
    }
}
