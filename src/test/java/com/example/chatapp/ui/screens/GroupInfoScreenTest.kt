package com.example.chatapp.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.ComponentActivityRegistered
import com.example.chatapp.GroupDetailComposable
import com.example.chatapp.MainActivity
import com.example.chatapp.data.GroupChat
import com.example.chatapp.data.GroupChatConversation
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.data.local.entity.LocalMessage
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.AuthInterceptor
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.ChatServer
import java.io.File

/**
 * The group's info page at group_info/{groupId}: once through MainActivity as the app reaches it
 * (通讯录 → 群列表 → the group → ⋯), otherwise through its route body GroupDetailComposable as ChatApp's NavHost calls
 * it, against the server replacement. The owner "群主" has a group "爬山群" with friends "小B" and "小C".
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupInfoScreenTest {
    @get:Rule(order = 0) val activityRegistered = ComponentActivityRegistered()

    /** Effects on the main thread as in the app (toasts are shown from them). */
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo get() = LocalMessageRepository.getInstance(context)
    private lateinit var server: ChatServer
    private lateinit var owner: String
    private lateinit var b: String
    private lateinit var c: String
    private lateinit var groupId: String
    private lateinit var nav: NavHostController
    private var host: ActivityController<ComponentActivity>? = null
    private var app: ActivityController<MainActivity>? = null
    private val groupConvoList = mutableStateOf<List<GroupChatConversation>>(emptyList())

    @Before
    fun setUp() {
        SessionManager.init(context)
        server = ChatServer().start()
        ApiClient.baseUrl = server.baseUrl
        AuthInterceptor.setOnTokenInvalid { }
        owner = server.addUser("群主", "13900000001", "secret1")
        b = server.addUser("小B", "13900000002", "secret1")
        c = server.addUser("小C", "13900000003", "secret1")
        server.makeFriends(owner, b)
        server.makeFriends(owner, c)
        actAs(owner)
        groupId = runBlocking { UserRepository.createGroup("爬山群", listOf(b, c), "").ok().id }
        runBlocking { repo.clearAllLocalData() }
        groupConvoList.value = listOf(GroupChatConversation(GroupChat(groupId, "爬山群", owner, memberCount = 3), "", ""))
    }

    @After
    fun tearDown() {
        host?.let {
            hostShown.value = false
            compose.waitForIdle()
            it.close()
        }
        app?.let {
            // As close() does for a hosted screen: the Compose view goes first, then the activity.
            it.get().setContentView(android.view.View(it.get()))
            it.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.shutdown()
    }

    private fun actAs(userId: String) {
        SessionManager.token = server.tokenFor(userId)
        SessionManager.userId = userId
    }

    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    /** [block] as [userId] through UserRepository; the session goes back to whoever was acting. */
    private fun <T> asUser(userId: String, block: suspend () -> T): T {
        val (token, id) = SessionManager.token to SessionManager.userId
        SessionManager.token = server.tokenFor(userId)
        SessionManager.userId = userId
        return try { runBlocking { block() } } finally { SessionManager.token = token; SessionManager.userId = id }
    }

    private fun detailAs(userId: String) = asUser(userId) { UserRepository.getGroupDetail(groupId) }

    /** Waits up to 15 s while real time passes and the main looper runs what the network posted to it. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 15 s")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor { exists(hasText(text)) }

    /** The page's rows act only once the detail has loaded: waits until [text]'s row takes clicks. */
    private fun whenEnabled(text: String) = waitFor { exists(hasText(text) and isEnabled()) }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    /** Shows group_info as [userId] through its route body, on top of a stand-in group chat. */
    private fun showInfo(userId: String = owner) {
        actAs(userId)
        host = showInActivity {
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            val homeRefreshKey = androidx.compose.runtime.remember { mutableStateOf(0) }
            NavHost(nav, startDestination = "group_detail/{groupId}") {
                composable("group_detail/{groupId}") { Text("route:group_detail") }
                // The pages the info page opens, as stand-ins.
                composable("friend_detail/{userId}?source={source}", arguments = listOf(
                    navArgument("source") { type = NavType.StringType; nullable = true })) { }
                for (route in listOf("group_member_list/{groupId}", "select_friend_for_invite/{groupId}/{memberIds}",
                    "select_member_for_remove/{groupId}", "edit_group_remark/{groupId}", "edit_group_announcement/{groupId}")) {
                    composable(route) { }
                }
                composable("group_manage/{groupId}?isOwner={isOwner}&isVerifyJoin={isVerifyJoin}", arguments = listOf(
                    navArgument("isOwner") { type = NavType.BoolType; defaultValue = false },
                    navArgument("isVerifyJoin") { type = NavType.BoolType; defaultValue = false })) { }
                composable("group_info/{groupId}", arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
                    GroupDetailComposable(nav, context, scope, groupConvoList, homeRefreshKey)(this, it)
                }
            }
        }
        compose.runOnIdle { nav.navigate("group_info/$groupId") }
        waitForText("群成员 (3人)")
    }

    // Through the app: log in, 通讯录 → 群列表 → the group → ⋯ shows the member grid (a friend's remark
    // before his name), the name, my remark as the title, the announcement and the settings rows.
    @Test
    @Config(qualifiers = "w400dp-h1200dp") // the app's buttons on screen; not for the others: with a size qualifier a text field in a dialog never gets idle (robolectric#8460)
    fun viewInfo_throughTheApp() {
        runBlocking {
            UserRepository.updateGroupAnnouncement(groupId, "周六八点东门集合").ok()
            UserRepository.updateGroupRemark(groupId, "周末队").ok()
            UserRepository.updateFriendRemark(b, "老B").ok()
        }
        SessionManager.clear()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("手机号登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13900000001")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        compose.onAllNodesWithText("登录")[0].performClick()
        waitForText("通讯录")
        compose.onAllNodesWithText("通讯录")[0].performClick()
        waitForText("群列表")
        compose.onNodeWithText("群列表").performClick()
        waitForText("周末队")
        compose.onNodeWithText("周末队").performClick()
        waitFor { exists(hasContentDescription("更多")) }
        compose.onNodeWithContentDescription("更多").performClick()

        waitForText("群成员 (3人)")
        waitForText("老B")
        for (text in listOf("群主", "小C", "邀请", "移出", "查看所有成员>", "周末队", "爬山群", "周六八点东门集合",
            "群管理", "消息免打扰", "置顶聊天", "分享群名片", "清空聊天记录", "解散群聊")) {
            compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
                .let { assertTrue("missing $text", it) }
        }
        assertFalse(exists(hasText("小B")))
    }

    /** Clicks [text], waits for [route], and comes back (the page reloads): the arguments it was opened with. */
    private fun opens(text: String, route: String): android.os.Bundle {
        compose.onNodeWithText(text).performScrollTo().performClick()
        waitFor { route() == route }
        val args = nav.currentBackStackEntry!!.arguments!!
        compose.runOnIdle { nav.popBackStack() }
        waitFor { route() == "group_info/{groupId}" }
        waitForText("群成员 (3人)")
        return args
    }

    // The owner's entries open their pages: a member, all members, invite (given the current members),
    // remove, the management page (as owner, with the join setting), my remark and the announcement.
    @Test
    fun entries_openTheirPages() {
        asUser(owner) { UserRepository.updateGroupVerifyJoin(groupId, true) }.ok()
        showInfo()
        whenEnabled("群管理")
        assertEquals(c, opens("小C", "friend_detail/{userId}?source={source}").getString("userId"))
        opens("查看所有成员>", "group_member_list/{groupId}")
        assertEquals(setOf(owner, b, c), opens("邀请", "select_friend_for_invite/{groupId}/{memberIds}").getString("memberIds")!!.split(",").toSet())
        assertEquals(groupId, opens("移出", "select_member_for_remove/{groupId}").getString("groupId"))
        val manage = opens("群管理", "group_manage/{groupId}?isOwner={isOwner}&isVerifyJoin={isVerifyJoin}")
        assertTrue(manage.getBoolean("isOwner") && manage.getBoolean("isVerifyJoin"))
        opens("备注", "edit_group_remark/{groupId}")
        opens("群公告", "edit_group_announcement/{groupId}")
    }

    // A plain member sees no management entries and can't edit the name, avatar or announcement.
    @Test
    fun plainMember_cannotEdit() {
        showInfo(b)
        whenEnabled("退出群聊")
        for (text in listOf("群管理", "移出")) compose.onNodeWithText(text).assertDoesNotExist()
        for (text in listOf("群聊名称", "群头像", "群公告")) assertFalse(text, exists(hasText(text) and isEnabled()))
        compose.onNodeWithText("邀请").assertExists()
    }

    // An empty name is refused as the server says; a new name is saved, shown, and seen by another member.
    @Test
    fun rename_fromThePage_seenByAnotherMember() {
        showInfo()
        whenEnabled("群聊名称")
        compose.onNodeWithText("群聊名称").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("确定").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "群名称不能为空" }
        assertEquals("爬山群", detailAs(c).ok().name)

        compose.onNode(hasSetTextAction()).performTextInput("周日爬山")
        compose.onNodeWithText("确定").performClick()
        waitFor { !exists(hasSetTextAction()) }
        assertEquals("周日爬山", detailAs(c).ok().name)
        waitFor { groupConvoList.value.single().groupChat.name == "周日爬山" }
        waitForText("周日爬山")
    }

    // The picker hands back a file; it is uploaded and becomes the group's avatar for everyone.
    @Test
    fun avatar_pickedFileUploadedAndSet() {
        showInfo()
        whenEnabled("群头像")
        compose.onNodeWithText("群头像").performScrollTo().performClick()
        val activity = host!!.get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = File(context.cacheDir, "group_avatar.png").apply { writeBytes(GroupMessageScreenTest.PNG) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { ShadowToast.getTextOfLatestToast() == "群头像已更新" }

        val avatar = detailAs(b).ok().avatar
        assertTrue(avatar.startsWith(server.baseUrl + "uploads/"))
        val stored = synchronized(server) { server.uploads.getValue(avatar.substringAfterLast("/")) }
        assertArrayEquals(GroupMessageScreenTest.PNG, stored.bytes)
    }

    // The two switches mute and pin the group for me only; muting also marks the home list's entry.
    @Test
    fun muteAndPin_switches_storedForMeOnly() {
        showInfo()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor { detailAs(owner).ok().is_muted }
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { detailAs(owner).ok().is_pinned }
        waitFor { groupConvoList.value.single().isMuted }
        val theirs = detailAs(b).ok()
        assertFalse(theirs.is_muted || theirs.is_pinned)
    }

    // Clearing the history empties the group's local messages; the server keeps them for the others.
    @Test
    fun clearHistory_localMessagesGo_othersKeepThem() {
        val messageId = server.sendGroupText(b, groupId, "早上好")
        runBlocking {
            repo.insertMessage(LocalMessage(messageId = messageId, chatId = groupId, senderId = b, senderName = "小B",
                senderAvatar = "", content = "早上好", type = "text", sendTime = TimeFormat.nowString()))
        }
        showInfo()
        compose.onNodeWithText("清空聊天记录").performScrollTo().performClick()
        compose.onNodeWithText("清空").performClick()
        waitFor { runBlocking { repo.getMessagesByChatId(groupId) }.isEmpty() }
        val theirs = asUser(c) { UserRepository.listGroupMessages(groupId) }.ok()
        assertTrue(theirs.any { it.id == messageId })
    }

    // The group's card goes to the chosen friend and the chosen other group.
    @Test
    fun shareCard_reachesTheChosenFriendAndGroup() {
        val other = runBlocking { UserRepository.createGroup("骑行群", listOf(c), "").ok().id }
        runBlocking {
            // The local store as the app fills it after login (friends and groups cached).
            repo.saveFriends(listOf(LocalFriend(id = b, name = "小B", avatar = "", remark = "B哥", phone = "13900000002")))
            repo.ensureGroupChatExists(LocalGroupChat(groupId = other, groupName = "骑行群", groupAvatar = "", lastMessage = "", lastTime = ""))
            repo.ensureGroupChatExists(LocalGroupChat(groupId = groupId, groupName = "爬山群", groupAvatar = "", lastMessage = "", lastTime = ""))
        }
        showInfo()
        compose.onNodeWithText("分享群名片").performScrollTo().performClick()
        waitForText("骑行群")
        compose.onNodeWithText("B哥").performClick()
        compose.onNodeWithText("骑行群").performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已分享" }

        val chatId = asUser(b) { UserRepository.getOrCreateChat(owner) }.ok()
        val toB = asUser(b) { UserRepository.listMessages(chatId) }.ok().single { it.type == "group_card" }
        assertEquals(groupId, toB.card_user_id)
        val toGroup = asUser(c) { UserRepository.listGroupMessages(other) }.ok().single { it.type == "group_card" }
        assertEquals(groupId, toGroup.card_user_id)
        assertEquals("爬山群", toGroup.card_user_name)
    }

    // A member leaves from the page: the page closes, the others no longer list him, his local group goes.
    @Test
    fun leave_fromThePage() {
        runBlocking { repo.ensureGroupChatExists(LocalGroupChat(groupId = groupId, groupName = "爬山群", groupAvatar = "", lastMessage = "", lastTime = "")) }
        showInfo(c)
        compose.onNodeWithText("解散群聊").assertDoesNotExist()
        whenEnabled("退出群聊")
        compose.onNodeWithText("退出群聊").performScrollTo().performClick()
        waitFor { route() == "group_detail/{groupId}" }
        assertEquals(setOf(owner, b), detailAs(b).ok().members.map { it.user_id }.toSet())
        assertTrue(runBlocking { repo.getAllLocalGroups() }.none { it.groupId == groupId })
    }

    // The owner dissolves from the page: the page closes and the group is gone for everyone.
    @Test
    fun dissolve_fromThePage() {
        showInfo()
        whenEnabled("解散群聊")
        compose.onNodeWithText("解散群聊").performScrollTo().performClick()
        waitFor { route() == "group_detail/{groupId}" }
        assertTrue(detailAs(b) is Result.Error)
    }
}
