/*
 * Drives the group-management Compose screens under Robolectric against a ChatServer stub that is
 * started fresh for each test, so no users, friendships or groups carry over between tests. setUp
 * registers three users, makes the owner a friend of 小B and of 小C, and sets SessionManager's token
 * and user id to the owner's. Each test renders one screen, taps it through the compose rule, and
 * waits for the network answer with waitFor. It then checks the result by reading the group back
 * through UserRepository, usually as a different member. Rule order 0 registers the activity
 * before rule order 1 launches it.
 */
package com.example.chatapp.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.chatapp.EditGroupRemarkRoute
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.AuthInterceptor
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.ChatServer

/**
 * Creating and managing groups through the screens as their routes call them, against the server
 * replacement in stubs/: the owner "群主" with friends "小B" and "小C". The group's info page (rename, avatar, mute, pin,
 * clear, share, leave, dissolve) is tested in GroupInfoScreenTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupManagementScreensTest {

    /** createComposeRule starts a ComponentActivity, which the app's manifest doesn't list. */
    @get:Rule(order = 0) val registerActivity = object : ExternalResource() {
        // Runs before the compose rule, which has order 1, so the ComponentActivity is registered
        // with a MAIN/LAUNCHER filter in the shadow package manager by the time the rule starts
        // it.
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Effects on the main thread as in the app (the test default resumes them on the network thread, where a toast fails). */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createComposeRule(Dispatchers.Main)

    /**
     * Created in setUp and shut down in tearDown, so every test gets its own server state.
     */
    private lateinit var server: ChatServer
    /**
     * Ids returned by addUser. The owner is friends with b and with c, but b and c are never made
     * friends with each other.
     */
    private lateinit var owner: String
    private lateinit var b: String
    private lateinit var c: String

    @Before
    fun setUp() {
        // init comes before clear, so the session state left by the previous test is wiped before
        // new credentials are set.
        SessionManager.init(RuntimeEnvironment.getApplication())
        SessionManager.clear()
        server = ChatServer().start()
        // Must be set before any UserRepository call or screen request, so that all traffic
        // reaches this test's stub.
        ApiClient.baseUrl = server.baseUrl
        // Installs a callback that does nothing, so a token the stub rejects only produces an
        // error result.
        AuthInterceptor.setOnTokenInvalid { }
        owner = server.addUser("群主", "13900000001", "secret1")
        b = server.addUser("小B", "13900000002", "secret1")
        c = server.addUser("小C", "13900000003", "secret1")
        server.makeFriends(owner, b)
        server.makeFriends(owner, c)
        // Every test starts as the owner, and screens send their requests with this identity.
        actAs(owner)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Switches identity without a login request: it takes the stub's token for the user directly
     * and sets the user id alongside it.
     */
    private fun actAs(userId: String) {
        SessionManager.token = server.tokenFor(userId)
        SessionManager.userId = userId
    }

    /**
     * Turns an Error into an AssertionError carrying the server's message, so a failed call names
     * its cause instead of failing later with a cast error.
     */
    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    /**
     * Creates the group through the repository rather than a screen, so it always has three
     * members: the owner, b and c.
     */
    private fun newGroup(): String = runBlocking { UserRepository.createGroup("爬山群", listOf(b, c), "").ok().id }

    /**
     * Fetches the detail as userId, then switches back to the owner once the call returns. It
     * returns the Result unwrapped, so callers can also assert an Error, as after dissolution.
     */
    private fun detailAs(userId: String, groupId: String) = runBlocking {
        actAs(userId)
        UserRepository.getGroupDetail(groupId).also { actAs(owner) }
    }

    /**
     * The default viewer is c, so a role is checked from another member's view. first throws if
     * userId is not in the member list.
     */
    private fun roleOf(groupId: String, userId: String, viewer: String = c) =
        detailAs(viewer, groupId).ok().members.first { it.user_id == userId }.role

    /** Lets the network answer arrive: real time passes and the main looper runs what was posted to it. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 10 s of real time, because the stub answers on its own threads. The loop
        // polls every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10 s")
            Thread.sleep(20)
            // Runs callbacks posted to the main looper, where effects resume because of
            // Dispatchers.Main. waitForIdle then lets recomposition finish before the condition is
            // checked again.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /**
     * Counts all matching nodes, so it also succeeds when the text appears more than once, where
     * onNodeWithText would fail.
     */
    private fun waitForText(text: String) = waitFor {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns the id, name and member names that CreateGroupScreen hands to onGroupCreated. It
     * waits for the friend list to load, selects both friends, confirms with 完成, then optionally
     * names the group and taps 创建.
     */
    private fun createThroughScreen(name: String): Triple<String, String, List<String>> {
        var created: Triple<String, String, List<String>>? = null
        compose.setContent { CreateGroupScreen(onBack = {}, onGroupCreated = { id, n, members -> created = Triple(id, n, members) }) }
        waitForText("小B")
        compose.onNodeWithText("小B").performClick()
        compose.onNodeWithText("小C").performClick()
        compose.onNodeWithText("完成").performClick()
        // An empty name skips typing, so the screen's own default is sent.
        if (name.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("创建").performClick()
        waitFor { created != null }
        // Not null here, because waitFor only returns once the callback has set it.
        return created!!
    }

    @Test
    fun createGroup_withTwoFriends_membersSeeIt() {
        val (groupId, name, memberNames) = createThroughScreen("周末爬山")
        assertEquals("周末爬山", name)
        assertEquals(listOf("小B", "小C"), memberNames)
        val seenByB = detailAs(b, groupId).ok()
        assertEquals("周末爬山", seenByB.name)
        assertEquals(owner, seenByB.owner_id)
        // The owner appears in the member set even though only 小B and 小C were selected.
        assertEquals(setOf(owner, b, c), seenByB.members.map { it.user_id }.toSet())
    }

    @Test
    fun createGroup_emptyName_isSentAsTheScreensDefault() {
        val (groupId, name, _) = createThroughScreen("")
        // Nothing was typed, yet both the callback and the server hold "群聊".
        assertEquals("群聊", name)
        assertEquals("群聊", detailAs(c, groupId).ok().name)
    }

    @Test
    fun myRemark_savedForMeOnly() {
        val groupId = newGroup()
        var saved: String? = null
        // currentRemark is empty, so the field starts blank and the typed text becomes the whole
        // remark.
        compose.setContent { EditGroupRemarkScreen(groupId = groupId, currentRemark = "", onBack = {}, onSave = { saved = it }) }
        compose.onNode(hasSetTextAction()).performTextInput("周末队")
        compose.onNodeWithText("保存").performClick()
        waitFor { saved != null }
        assertEquals("周末队", saved)
        assertEquals("周末队", detailAs(owner, groupId).ok().remark)
        // The remark is stored per user: b, in the same group, still reads an empty remark.
        assertEquals("", detailAs(b, groupId).ok().remark)
    }

    // The editor that ChatApp opens starts from my saved remark, not from the group's name.
    @Test
    fun myRemark_editorStartsFromTheSavedRemark() {
        val groupId = newGroup()
        // Saves the remark through the repository first, so the route below has to load it from
        // the server.
        runBlocking { UserRepository.updateGroupRemark(groupId, "周末队") }.ok()
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "edit_group_remark/{groupId}") {
                // The start destination is the route pattern itself, and groupId is given as the
                // argument's default, so no navigate call is needed.
                composable("edit_group_remark/{groupId}", arguments = listOf(navArgument("groupId") { defaultValue = groupId })) {
                    // Builds the route object with fresh state holders and calls its content with
                    // the composable scope and the back stack entry, as the app's NavHost does.
                    EditGroupRemarkRoute(nav, rememberCoroutineScope(), mutableStateOf(emptyList()), LocalContext.current, mutableStateOf(0)).content(this, it)
                }
            }
        }
        // Passes only if the loaded remark, not the group name, appears on screen.
        waitForText("周末队")
    }

    @Test
    fun announcement_ownerSaves_plainMemberIsRefused() {
        val groupId = newGroup()
        var saved: String? = null
        compose.setContent { GroupAnnouncementEditScreen(groupId = groupId, initialAnnouncement = "", onBack = {}, onSaveSuccess = { saved = it }) }
        compose.onNode(hasSetTextAction()).performTextInput("周六八点集合")
        compose.onNodeWithText("保存").performClick()
        waitFor { saved != null }
        assertEquals("周六八点集合", detailAs(b, groupId).ok().announcement)

        // The typed text stays in the field. Switching to c makes the second save go out with a
        // plain member's token.
        saved = null
        actAs(c)
        compose.onNodeWithText("保存").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "只有群主或管理员可以操作" }
        // On a refusal only a toast appears; onSaveSuccess is not called.
        assertNull(saved)
    }

    @Test
    fun inviteFriend_searchesAndSendsTheInvitation() {
        // The group holds only the owner and b, so c is still invitable.
        val groupId = runBlocking { UserRepository.createGroup("爬山群", listOf(b), "").ok().id }
        var invited: String? = null
        compose.setContent {
            SelectFriendForInviteScreen(groupId = groupId, existingMemberIds = listOf(owner, b), onBack = {}, onInviteSuccess = { invited = it.id })
        }
        // Before any search the screen shows its empty recent-contacts message.
        waitForText("暂无最近联系的好友")
        compose.onNode(hasSetTextAction()).performTextInput("小C")
        // The 邀请 button appears only once the search for 小C has returned a result.
        waitForText("邀请")
        compose.onNodeWithText("邀请").performClick()
        waitFor { invited != null }
        assertEquals(c, invited)
        actAs(c)
        val invitations = runBlocking { UserRepository.listGroupInvitations().ok() }
        // c receives a pending invitation for this group rather than membership.
        assertEquals(listOf(groupId), invitations.map { it.group_id })
    }

    @Test
    fun removeMembers_selectedMemberLeavesTheGroup() {
        val groupId = newGroup()
        var removed: List<String>? = null
        compose.setContent { SelectMemberForRemoveScreen(chatId = groupId, currentUserId = owner, onNavigateBack = {}, onRemoved = { removed = it }) }
        waitForText("小B")
        // The current user, the owner, is not offered for removal.
        compose.onNodeWithText("群主").assertDoesNotExist()
        compose.onNodeWithText("小B").performClick()
        // The button label carries the selection count, here (1).
        compose.onNodeWithText("移除(1)").performClick()
        waitFor { removed != null }
        assertEquals(listOf(b), removed)
        assertEquals(setOf(owner, c), detailAs(c, groupId).ok().members.map { it.user_id }.toSet())
    }

    @Test
    fun admins_addThenRemove_othersSeeTheRole() {
        val groupId = newGroup()
        var added: List<String>? = null
        var removed: List<String>? = null
        // The compose rule allows setContent only once per test, so the switch between the two
        // screens is driven by this state instead.
        val removing = mutableStateOf(false)
        compose.setContent {
            if (!removing.value) AddGroupAdminScreen(chatId = groupId, currentUserId = owner, onNavigateBack = {}, onConfirm = { added = it })
            else RemoveGroupAdminScreen(chatId = groupId, currentUserId = owner, onNavigateBack = {}, onConfirm = { removed = it })
        }
        waitForText("小B")
        compose.onNodeWithText("小B").performClick()
        compose.onNodeWithText("确定添加 (1)").performClick()
        waitFor { added != null }
        assertEquals("admin", roleOf(groupId, b))

        removing.value = true
        waitForText("小B")
        // The remove screen lists only admins, and c was never made one.
        compose.onNodeWithText("小C").assertDoesNotExist()
        compose.onNodeWithText("小B").performClick()
        compose.onNodeWithText("确定移除 (1)").performClick()
        waitFor { removed != null }
        assertEquals("member", roleOf(groupId, b))
    }

    @Test
    fun transferOwner_newOwnerSeenByOthers() {
        val groupId = newGroup()
        var newOwner: String? = null
        compose.setContent { SelectNewOwnerScreen(chatId = groupId, currentUserId = owner, onNavigateBack = {}, onConfirm = { newOwner = it }) }
        waitForText("小B")
        compose.onNodeWithText("小B").performClick()
        compose.onNodeWithText("确定转让").performClick()
        waitFor { newOwner != null }
        assertEquals(b, newOwner)
        val seenByC = detailAs(c, groupId).ok()
        assertEquals(b, seenByC.owner_id)
        // The previous owner stays in the group, demoted to member.
        assertEquals("member", seenByC.members.first { it.user_id == owner }.role)
    }

    @Test
    fun managePage_ownerTogglesVerificationAndDissolves() {
        val groupId = newGroup()
        var dissolved = false
        compose.setContent {
            GroupManageScreen(groupId = groupId, isOwner = true, initialVerifyJoin = false, onBack = {}, onNavigateToTransferOwner = {},
                onNavigateToAddAdmin = {}, onNavigateToRemoveAdmin = {}, onDismissGroup = { dissolved = true })
        }
        // The toggle is reached by its content description, since it shows no text.
        compose.onNodeWithContentDescription("切换状态").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "修改成功" }
        assertTrue(detailAs(b, groupId).ok().is_verify_join)

        compose.onNodeWithText("解散此群").performClick()
        waitFor { dissolved }
        // After dissolution a former member's detail request returns an Error.
        assertTrue(detailAs(b, groupId) is Result.Error)
    }

    @Test
    fun managePage_nonOwnerCannotReachOwnerActions() {
        var reached = false
        compose.setContent {
            // No group is created: any navigation callback that fires sets reached, and this test
            // only checks what the page offers a non-owner.
            GroupManageScreen(groupId = "g", isOwner = false, initialVerifyJoin = false, onBack = {}, onNavigateToTransferOwner = { reached = true },
                onNavigateToAddAdmin = { reached = true }, onNavigateToRemoveAdmin = { reached = true }, onDismissGroup = { reached = true })
        }
        // Tapping these hint rows must not reach any owner action.
        compose.onNodeWithText("仅群主可转让群主身份").performClick()
        compose.onNodeWithText("仅群主可设置管理员").performClick()
        compose.onNodeWithText("当前：不需要验证").assertExists()
        compose.onNodeWithText("解散此群").assertDoesNotExist()
        compose.onNodeWithContentDescription("切换状态").assertDoesNotExist()
        assertFalse(reached)
    }

    @Test
    fun memberList_rolesInSectionsAndSearch() {
        val groupId = newGroup()
        runBlocking { UserRepository.addGroupAdmin(groupId, b).ok() }
        var opened: String? = null
        compose.setContent { GroupMemberListScreen(groupId = groupId, onBack = {}, onMemberClick = { opened = it }) }
        // The header counts all three members, and the roles appear under separate 管理员 and 成员
        // sections.
        waitForText("群成员(3)")
        compose.onNodeWithText("管理员").assertExists()
        compose.onNodeWithText("成员").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("小C")
        compose.onNodeWithText("小B").assertDoesNotExist()
        // The search field also contains 小C, so it is excluded to click the member row.
        compose.onNode(androidx.compose.ui.test.hasText("小C") and !hasSetTextAction()).performClick()
        assertEquals(c, opened)
        compose.onNodeWithText("取消").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("无此人")
        compose.onNodeWithText("未找到相关成员").assertExists()
    }

    // Leaving from the info page is tested there (GroupInfoScreenTest); the page never offers it to the owner.
    @Test
    fun leave_ownerRefused() = runBlocking {
        val groupId = newGroup()
        val context = RuntimeEnvironment.getApplication()
        // leaveGroupChat needs the local message store as well as the context.
        val repo = com.example.chatapp.data.local.LocalMessageRepository.getInstance(context)
        var left = false
        // Called directly, because the info page never offers leaving to the owner. The owner is
        // refused with a toast and the callback does not run.
        leaveGroupChat(groupId, repo, context) { left = true }
        assertFalse(left)
        assertEquals("群主不能退出群聊，请先转让群主或解散群聊", ShadowToast.getTextOfLatestToast())
        // The membership is unchanged after the refused leave.
        assertEquals(setOf(owner, b, c), detailAs(b, groupId).ok().members.map { it.user_id }.toSet())
    }

    @Test
    fun joinRequests_ofOneGroup_listedForTheOwner() = runBlocking {
        val groupId = newGroup()
        // With verification on, joinGroup files a request instead of adding the member.
        UserRepository.updateGroupVerifyJoin(groupId, true).ok()
        // This user is nobody's friend and is not invited, so a join request is the only way in.
        val outsider = server.addUser("路人", "13900000009", "secret1")
        actAs(outsider)
        UserRepository.joinGroup(groupId).ok()
        actAs(owner)
        val requests = UserRepository.listGroupJoinRequests(groupId).ok()
        assertEquals(listOf(outsider), requests.map { it.applicant_id })
    }
}
