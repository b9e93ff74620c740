package com.example.chatapp.extras

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.material3.Text
import androidx.navigation.NavHostController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.NearbyPeopleRoute
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.screens.NearbyCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Nearby people through NearbyPeopleRoute, against the server replacement; the device's location
 * comes from Robolectric's location manager.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class NearbyPeopleScreenTest {
    @get:Rule(order = 0)
    val registerActivity = ExtrasParty.registerActivity()

    /** Effects on the main thread as in the app. */
    @get:Rule(order = 1)
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var party: ExtrasParty
    private lateinit var nav: NavHostController
    private lateinit var me: String
    private lateinit var near: String
    private lateinit var far: String

    @Before
    fun setUp() {
        NearbyCache.clear()
        party = ExtrasParty(compose)
        near = party.server.addUser("近邻小刚", "13700000021", "pw")
        far = party.server.addUser("远方小红", "13700000022", "pw")
        synchronized(party.server) {
            party.server.users.getValue(near).apply { gender = "男"; age = 25; lat = 39.9050; lng = 116.4080 }
            party.server.users.getValue(far).apply { gender = "女"; age = 23; lat = 39.9300; lng = 116.4400 }
        }
        me = party.registerAndLogin("小明", "13700000023")
    }

    @After
    fun tearDown() = party.tearDown()

    private fun setDeviceLocation() {
        val lm = party.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9042; longitude = 116.4074
        })
    }

    private fun grantLocation() = shadowOf(party.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun showNearby() = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "nearby_people") {
            composable("nearby_people") { NearbyPeopleRoute(nav)(this, it) }
            composable("membership") { Text("route:membership") }
        }
    }

    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    // Both nearby users, nearest first; the gender chip queries again and leaves the other out.
    @Test
    fun listSortedByDistance_genderFilterLeavesOtherOut() {
        grantLocation()
        setDeviceLocation()
        showNearby()
        party.waitForText("远方小红")
        assertTrue(top("近邻小刚") < top("远方小红"))
        compose.onNodeWithText("已获取定位", substring = true).assertExists()
        // The server now holds my reported position.
        assertEquals(39.9042, synchronized(party.server) { party.server.users.getValue(me).lat }!!, 1e-6)

        compose.onNodeWithText("女生").performClick()
        party.waitFor { compose.onAllNodesWithText("近邻小刚").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("远方小红").assertExists()
    }

    // Without the permission the screen says so; once granted, relocating loads the list.
    @Test
    fun withoutPermission_relocateAfterGrantLoadsList() {
        showNearby()
        party.waitForText("未授予定位权限", substring = true)
        grantLocation()
        setDeviceLocation()
        compose.onNodeWithText("重新定位").performClick()
        party.waitForText("近邻小刚")
        compose.onNodeWithText("已获取定位", substring = true).assertExists()
    }

    /** A non-member with no share on record asks to add the nearby user: the gate offers sharing or membership. */
    private fun openGreetingGate() {
        grantLocation()
        setDeviceLocation()
        showNearby()
        party.waitForText("近邻小刚")

        compose.onAllNodesWithText("添加好友")[0].performClick()
        party.waitForText("去分享")
    }

    // A non-member who never shared gets no greeting: sharing or membership is offered, and membership opens.
    @Test
    fun greetingGatedByShareOrMembership_nonMemberOfferedMembership() {
        openGreetingGate()
        compose.onNodeWithText("开通会员").performClick()
        party.waitFor { nav.currentBackStackEntry?.destination?.route == "membership" }
        assertEquals(0, synchronized(party.server) { party.server.users.getValue(me).nearbyShares })
        assertTrue(synchronized(party.server) { party.server.friendRequests.none { it.from == me } })
    }

    // A non-member with no share on record may share instead: 去分享 opens the system share sheet and the
    // share is recorded on the server (the greeting dialog it then opens never lets Compose idle under Robolectric, so
    // the test ends at the server's record, read without waiting on Compose).
    @Test
    fun shareOpensShareSheetAndIsRecordedOnTheServer() {
        openGreetingGate()
        compose.onNodeWithText("去分享").performClick()
        val shares = { synchronized(party.server) { party.server.users.getValue(me).nearbyShares } }
        val end = System.currentTimeMillis() + 10_000
        while (shares() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, shares())
        val activity = (compose as AndroidComposeTestRule<*, *>).activity
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(synchronized(party.server) { party.server.friendRequests.none { it.from == me } })
    }

    // With a share on record the greeting opens at once and sends a friend request with its words (at the
    // default size: with a size qualifier, a dialog's text field never lets Compose idle under Robolectric).
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun greetingAfterAShare_sendsTheRequest() {
        runBlocking { UserRepository.recordNearbyShare() }
        grantLocation()
        setDeviceLocation()
        showNearby()
        party.waitForText("近邻小刚")

        compose.onAllNodesWithText("添加好友")[0].performClick()
        party.waitForText("向 近邻小刚 发送好友申请")
        compose.onNode(hasSetTextAction()).performTextReplacement("你好，我是小明")
        compose.onNodeWithText("发送").performClick()
        party.waitFor { synchronized(party.server) { party.server.friendRequests.any { it.from == me && it.to == near } } }
        assertEquals("你好，我是小明", synchronized(party.server) { party.server.friendRequests.first { it.from == me }.message })
    }
}
