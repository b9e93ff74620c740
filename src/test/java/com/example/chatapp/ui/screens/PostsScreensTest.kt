/*
 * Drives the post screens (publish, feed, detail, my posts, my comments) inside a NavHost that
 * each test builds with a chosen start route, against a ChatServer started fresh in every setUp.
 * Each test seeds posts, comments or groups through UserRepository as one user, logs in as
 * another, and then drives the UI. It checks both what the screen shows and what the server holds
 * afterwards. The refresh key and the three override maps are Compose states shared between the
 * routes and the assertions, so a test can read what a screen wrote into them. tearDown empties
 * the activity's content and waits for idle before the server shuts down.
 */
package com.example.chatapp.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.DiscoverRoute
import com.example.chatapp.MyCommentsRouteContent
import com.example.chatapp.MyPostsRouteContent
import com.example.chatapp.PostDetailRoute
import com.example.chatapp.PublishPostRouteContent
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.ChatServer
import java.io.File

/**
 * The community screens through their route bodies as ChatApp's NavHost reaches
 * them, against the server replacement. Alice writes posts; Bob reads, likes, comments and shares.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PostsScreensTest {
    /**
     * Declared before the rule because property initializers run in order and the rule's effect
     * context reads this field.
     */
    private val dispatcher = StandardTestDispatcher()

    // Effects resume on the test's main thread, as they do on the app's main dispatcher (the default unconfined
    // test dispatcher would resume them on OkHttp's threads).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = dispatcher)
    /**
     * Assigned only by show(); tearDown checks isInitialized because a test can fail before show()
     * runs.
     */
    private lateinit var activity: ComponentActivity

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new server for each test, so every test starts with no users, posts, comments or uploads.
     */
    private lateinit var server: ChatServer
    private lateinit var nav: NavHostController
    private lateinit var aliceId: String
    private lateinit var bobId: String
    /**
     * Maps user id to the phone number used at registration, because login takes the phone rather
     * than the id; getValue throws for an id that was never registered.
     */
    private val phones = HashMap<String, String>()

    // What ChatApp holds for the post screens.
    private val currentTab = mutableStateOf("")
    /**
     * Starts at 0, and the publish test asserts it is no longer 0 afterwards, so the initial value
     * has to stay 0.
     */
    private val postRefreshKey = mutableStateOf(0L)
    /**
     * Keyed by post id; the detail test expects 1 here after one comment.
     */
    private val commentOverrides = mutableStateOf<Map<String, Int>>(emptyMap())
    /**
     * Post id to (liked, count); after one like the detail test expects true to 1, and after
     * unliking false to 0.
     */
    private val likeOverrides = mutableStateOf<Map<String, Pair<Boolean, Int>>>(emptyMap())
    /**
     * Post id to share count, which is 1 after one share to a group.
     */
    private val shareOverrides = mutableStateOf<Map<String, Int>>(emptyMap())

    /**
     * Order matters: the base URL can only be set once the server has started, and registration
     * needs both the session and the URL in place.
     */
    @Before
    fun setUp() = runBlocking {
        server = ChatServer().start()
        SessionManager.init(context)
        ApiClient.baseUrl = server.baseUrl
        // Clears the local store so nothing written during an earlier test is read back in this
        // one.
        LocalMessageRepository.getInstance(context).clearAllLocalData()
        aliceId = register("Alice", "13700000001")
        bobId = register("Bob", "13700000002")
    }

    @After
    fun tearDown() {
        // The screen leaves its composition while this test's rule still runs it; its window stays behind idle.
        if (::activity.isInitialized) activity.setContent { }
        compose.waitForIdle()
        server.shutdown()
    }

    /**
     * Requests an SMS code, reads the code the server recorded for that phone, and registers with
     * it and the fixed password; `!!` fails the test if no code was recorded.
     */
    private suspend fun register(name: String, phone: String): String {
        UserRepository.sendSmsCode(phone, "register").ok()
        val user = UserRepository.register(name, phone, server.lastSmsCode(phone)!!, "pass1234", "").ok()
        phones[user.id] = phone
        return user.id
    }

    /**
     * Logs in with the stored phone and the shared password; ok() turns a failed login into a test
     * failure.
     */
    private fun loginAs(userId: String) = runBlocking { UserRepository.login(phones.getValue(userId), "pass1234", false).ok() }

    /**
     * Unwraps a Success and turns an Error into an AssertionError that carries the server's
     * message, so a setup step fails where it happens.
     */
    private fun <T> Result<T>.ok(): T = when (this) {
        is Result.Success -> data
        is Result.Error -> throw AssertionError("expected Success, got Error($message)")
    }

    /**
     * nav is assigned inside the composition, so it can be used only after this method returns;
     * friend_detail and home show only a Text, which tests find by its text.
     */
    private fun show(start: String) {
        // The manifest declares no ComponentActivity, so the rule can't start one: the test builds it.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = start) {
                composable("discover") {
                    DiscoverRoute(currentTab, postRefreshKey, commentOverrides, likeOverrides, shareOverrides, nav)
                }
                composable("my_posts") { MyPostsRouteContent(nav, commentOverrides, likeOverrides, shareOverrides)(this, it) }
                composable("my_comments") { MyCommentsRouteContent(nav)(this, it) }
                composable("publish_post") { PublishPostRouteContent(nav, postRefreshKey)(this, it) }
                // The argument is declared as a string, so tests can read the post id back with
                // getString.
                composable("post_detail/{postId}", arguments = listOf(navArgument("postId") { type = NavType.StringType })) {
                    PostDetailRoute(nav, commentOverrides, likeOverrides, shareOverrides)(this, it)
                }
                composable("friend_detail/{userId}") { Text("friend:" + it.arguments?.getString("userId")) }
                composable("home") { Text("home") }
            }
        }
        // Waits for idle so that nav has been assigned before go() or route() touch it.
        compose.waitForIdle()
    }

    private fun go(route: String) {
        nav.navigate(route)
        compose.waitForIdle()
    }

    /**
     * Returns the route pattern, for example "post_detail/{postId}", not the filled-in path, so
     * tests compare against the pattern and check the argument separately.
     */
    private fun route() = nav.currentBackStackEntry?.destination?.route

    /**
     * Matches the whole text unless substring is set, and waits up to 10 seconds.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = substring), 10_000)

    /**
     * Creates a text-only post as Alice and returns its id; Alice stays logged in, so callers log
     * in as the viewer afterwards.
     */
    private fun alicePost(text: String): String = runBlocking {
        loginAs(aliceId)
        UserRepository.createPost(text, emptyList(), "").ok().id
    }

    // Text and an image are uploaded and published; the feed is asked to reload; an empty post can't be sent.
    @Test
    fun publishPostWithImage_emptyRefused() {
        loginAs(aliceId)
        // Starting at home gives publish_post an entry below it to return to, and the test later
        // waits for that return.
        show("home")
        go("publish_post")
        waitText("发布帖子")
        // With no text and no image, the publish button is disabled.
        compose.onNodeWithText("发布").assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextInput("今天天气很好")
        compose.onNodeWithText("+").performClick()
        // A four-byte file, so the upload can be compared byte for byte at the end.
        val image = File(context.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(9, 8, 7, 6)) }
        // Robolectric records the picker intent that "+" started; receiveResult answers it with
        // the file's Uri, as if the user had picked it.
        val shadow = shadowOf(activity)
        val picker = shadow.nextStartedActivityForResult
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.waitForIdle()
        compose.onNodeWithText("发布").assertIsEnabled().performClick()

        // A successful publish pops back to home and bumps the refresh key.
        compose.waitUntil(10_000) { route() == "home" }
        assertNotEquals(0L, postRefreshKey.value)
        val post = runBlocking { UserRepository.listMyPosts(1, 20).ok() }.list.single()
        assertEquals("今天天气很好", post.content)
        val url = post.images.single()
        assertTrue(url.startsWith(server.baseUrl))
        // Read under the server's lock, because the server stores uploads from its own request
        // threads.
        assertEquals(listOf<Byte>(9, 8, 7, 6), synchronized(server) { server.uploads.values.single().bytes.toList() })
    }

    // Bob's feed shows Alice's post with its counts; tapping it opens the detail; comments come in pages.
    @Test
    fun feedOpensDetailWithPagedComments() {
        val postId = alicePost("周末去爬山")
        // 25 comments while the page size is 20: page 1 holds 评论0 to 评论19, and 评论24 only arrives
        // with page 2.
        runBlocking { repeat(25) { UserRepository.addComment(postId, "评论$it").ok() } }
        loginAs(bobId)
        show("discover")
        waitText("周末去爬山")
        assertEquals("discover", currentTab.value)
        compose.onNodeWithText("💬 25").assertExists()

        compose.onNodeWithText("周末去爬山").performClick()
        compose.waitUntil(5_000) { route() == "post_detail/{postId}" }
        assertEquals(postId, nav.currentBackStackEntry!!.arguments!!.getString("postId"))
        waitText("评论0")
        compose.onNodeWithText("评论24").assertDoesNotExist()
        // Header, spacer, 20 comments: scrolling to the last loads page 2.
        val list = compose.onNode(hasScrollAction())
        // Scrolling to 26, the last index once all 27 items are present, fails until page 2 has
        // loaded; runCatching swallows that failure and the scroll is retried until 评论24 appears.
        list.performScrollToIndex(21)
        compose.waitUntil(10_000) {
            runCatching { list.performScrollToIndex(26) }
            compose.onAllNodes(hasText("评论24")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    // Like then unlike in the detail; comment; the author's and a commenter's profile.
    @Test
    fun detailLikeCommentAndProfiles() {
        val postId = alicePost("新项目完成了")
        loginAs(bobId)
        show("home")
        go("post_detail/$postId")
        waitText("新项目完成了")

        // ♡ is shown while the post is not liked; the click updates the count label, the override
        // and the server.
        compose.onNodeWithText("♡").performClick()
        waitText(" 赞 1")
        assertEquals(true to 1, likeOverrides.value[postId])
        assertTrue(runBlocking { UserRepository.getPostDetail(postId).ok() }.is_liked)
        // ♥ is shown once the post is liked, and clicking it unlikes.
        compose.onNodeWithText("♥").performClick()
        waitText(" 赞 0")
        assertEquals(false to 0, likeOverrides.value[postId])

        // A blank comment is not sent.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Spaces only: the server's comment list must still be empty afterwards.
        compose.onNodeWithText("发送").performClick()
        compose.waitForIdle()
        assertTrue(runBlocking { UserRepository.listPostComments(postId, 1, 20).ok() }.isEmpty())

        compose.onNode(hasSetTextAction()).performTextInput("真不错")
        compose.onNodeWithText("发送").performClick()
        waitText("真不错")
        // The detail records the new comment count in the shared map for this post.
        compose.waitUntil(5_000) { commentOverrides.value[postId] == 1 }
        assertEquals(listOf("真不错"), runBlocking { UserRepository.listPostComments(postId, 1, 20).ok() }.map { it.content })

        // The commenter's name opens Bob's profile; back, then the author's name opens Alice's.
        compose.onNodeWithText("Bob").performClick()
        waitText("friend:$bobId")
        // Popping back leaves the detail showing Alice, the author, who is clicked next.
        nav.popBackStack()
        waitText("Alice")
        compose.onNodeWithText("Alice").performClick()
        waitText("friend:$aliceId")
    }

    // Share to a group, counted; with member-only chat a non-member is stopped by the member dialog.
    @Test
    fun shareToGroupCountsAndIsMemberGated() {
        val postId = alicePost("分享一首好听的歌")
        loginAs(bobId)
        // Bob creates the group with Alice as a member, so it appears in Bob's share picker.
        val groupId = runBlocking { UserRepository.createGroup("Team", listOf(aliceId), "").ok().id }
        show("home")
        go("post_detail/$postId")
        waitText("分享一首好听的歌")

        // Exact match, including the leading space of the label.
        compose.onNodeWithText(" 分享 0").performClick()
        waitText("Team")
        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithText("确定").performClick()
        waitText(" 分享 1")
        assertEquals(1, shareOverrides.value[postId])
        assertEquals(1, runBlocking { UserRepository.getPostDetail(postId).ok() }.shares)
        val shared = runBlocking { UserRepository.listGroupMessages(groupId).ok() }.last()
        // The share arrives in the group as a post_share message whose content is the post text.
        assertEquals("post_share" to "分享一首好听的歌", shared.type to shared.content)

        // Setting this server flag makes the second share attempt end in the 会员专属 dialog; both the
        // share count and the post_share messages stay at 1.
        server.memberOnlyChat = true
        compose.onNodeWithText(" 分享 1").performClick()
        waitText("Team")
        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithText("确定").performClick()
        waitText("会员专属")
        assertEquals(1, runBlocking { UserRepository.getPostDetail(postId).ok() }.shares)
        assertEquals(1, runBlocking { UserRepository.listGroupMessages(groupId).ok() }.count { it.type == "post_share" })
    }

    // Alice's posts with Bob's comment counted; a post is deleted after confirming.
    @Test
    fun myPostsShowCountsAndDelete() {
        val keep = alicePost("第一条")
        alicePost("第二条")
        loginAs(bobId)
        // Bob's comment on the kept post is what the "1" label below shows.
        runBlocking { UserRepository.addComment(keep, "沙发").ok() }
        loginAs(aliceId)
        show("my_posts")
        waitText("第一条")
        compose.onNodeWithText("第二条").assertExists()
        compose.onNodeWithText("1").assertExists()

        // The first 删除 in the list belongs to 第二条, the post the later checks expect to be gone.
        compose.onAllNodes(hasText("删除"))[0].performClick()
        compose.onNodeWithText("确定删除这条动态吗？").assertExists()
        // With the confirm dialog open, the last 删除 node is the dialog's button, so it is picked
        // by the last index.
        compose.onAllNodes(hasText("删除")).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("第二条")).fetchSemanticsNodes().isEmpty() }
        waitText("第一条")
        // The server keeps only the post that was not deleted.
        assertEquals(listOf(keep), runBlocking { UserRepository.listMyPosts(1, 20).ok() }.list.map { it.id })
    }

    // Bob's comments open their post and are deleted after confirming.
    @Test
    fun myCommentsOpenPostAndDelete() {
        val postId = alicePost("美食分享")
        loginAs(bobId)
        runBlocking { UserRepository.addComment(postId, "看着就香").ok() }
        show("my_comments")
        waitText("看着就香")
        compose.onNodeWithText("美食分享").assertExists()
        compose.onNodeWithText("1条").assertExists()

        // Tapping a comment opens its post's detail with the post id as the argument.
        compose.onNodeWithText("看着就香").performClick()
        compose.waitUntil(5_000) { route() == "post_detail/{postId}" }
        assertEquals(postId, nav.currentBackStackEntry!!.arguments!!.getString("postId"))
        nav.popBackStack()
        waitText("看着就香")

        compose.onNodeWithText("删除").performClick()
        waitText("删除评论")
        // The same last-node choice picks the confirm button of the 删除评论 dialog.
        compose.onAllNodes(hasText("删除")).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        waitText("暂无评论")
        assertTrue(runBlocking { UserRepository.listMyComments(1, 20).ok() }.list.isEmpty())
    }
}
