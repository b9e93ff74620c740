/*
 * Drives the profile tab, the edit-profile screen, the single-field editor and the
 * registered-contacts check through the app's route bodies, hosted in a Robolectric activity and
 * talking to one ChatServer shared by the whole class. setUp registers Alice and logs her in,
 * show() builds a NavHost from the route bodies and opens one route, and each test then clicks
 * through the UI. Results are checked on screen with waitFor and waitForText, or on the server
 * through serverUser(). PhoneContacts and FixedGeocoder supply contacts and geocoding, each
 * configured through a companion field that a test sets before the code under test reads it.
 */
package com.example.chatapp.ui.screens

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.chatapp.EditFieldRouteContent
import com.example.chatapp.ProfileEditRouteContent
import com.example.chatapp.ProfileTabContent
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.CheckContactsResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubserver.ChatServer
import java.io.File

/**
 * The profile tab, registered phone contacts, edit profile: avatar and region from the location
 *, edit one field, through their route bodies against the server replacement. Alice is logged in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the edit-profile rows (which don't scroll) are all on it.
@Config(application = Application::class, shadows = [ProfileScreenTest.FixedGeocoder::class], qualifiers = "w400dp-h1000dp")
class ProfileScreenTest {
    // Effects run on the main thread, as in the app (the server answers on other threads).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A new party is made for every test, so each test clears the session and points ApiClient at
     * this class's server again; users from earlier tests stay on the server.
     */
    private lateinit var party: ProfileParty
    private lateinit var alice: String
    /**
     * Set by show(); tests read its current route to see where a click led.
     */
    private lateinit var nav: NavHostController
    /**
     * The only tab state the test keeps, so a count set before show() reaches the badge; the first
     * test sets 7 and then waits for a node showing "7".
     */
    private val serviceUnread = mutableStateOf(0)

    @Before
    fun setUp() {
        party = ProfileParty(server)
        alice = party.register("Alice")
        party.loginAs(alice)
    }

    @After
    fun tearDown() = closeRoutes()

    private fun show(route: String) {
        // The profile route gets fresh state holders for its first two parameters; "settings" has
        // an empty body because tests only check that navigation reaches it.
        nav = compose.showRoute(route) { nav ->
            composable("profile") { ProfileTabContent(mutableStateOf("profile"), mutableStateOf(0), nav, serviceUnread)(this, it) }
            composable("profile_edit") { ProfileEditRouteContent(nav)(this, it) }
            composable("edit_field/{fieldType}") { EditFieldRouteContent(nav)(this, it) }
            composable("settings") { }
        }
    }

    /**
     * The server answers on other threads, so its user map is read under the server's lock;
     * getValue throws if Alice is missing.
     */
    private fun serverUser() = synchronized(server) { server.users.getValue(alice) }

    @Test
    fun profileTab_showsIdCountsAndServiceBadge_andOpensSettings() {
        val bob = party.register("Bob")
        val carol = party.register("Carol")
        party.loginAs(alice) // registering logs the app in as the new user
        server.makeFriends(alice, bob)
        server.makeFriends(alice, carol)
        // Runs as Alice, so the tab's post count becomes 1.
        runBlocking { UserRepository.createPost("hello", emptyList(), "").successOrThrow() }
        serviceUnread.value = 7

        show("profile")
        // Expects the id left-padded with zeros to 9 characters, so an id "42" must show as
        // "ID：000000042".
        compose.waitForText("ID：" + alice.padStart(9, '0'))
        // waitForText matches the whole text by default, so this needs a node whose text is
        // exactly "2", not one that merely contains it.
        compose.waitForText("2") // friends
        compose.waitForText("1") // posts
        compose.waitForText("7") // unread customer-service messages

        compose.clickable("设置").performClick()
        compose.waitFor(5_000) { nav.currentDestination?.route == "settings" }
    }

    @Test
    fun editField_nickname_showsOnTheProfileAndOnAFriendsContacts() {
        val bob = party.register("Bob")
        party.loginAs(alice) // registering logs the app in as the new user
        server.makeFriends(alice, bob)
        show("profile")
        compose.waitForText("ID：" + alice.padStart(9, '0'))
        // Clicking the name row opens the edit-profile screen, which the next wait confirms by its
        // title.
        compose.clickable("Alice").performClick()
        compose.waitForText("个人资料")
        compose.clickable("昵称").performClick()
        compose.waitForText("修改昵称")
        // Requires a text-input action, which picks the input field rather than the row or title
        // that also shows this text.
        val field = compose.onNode(hasSetTextAction() and hasText("昵称"))
        // performTextInput adds to the field's current text, so without clearing, the field would
        // hold "AliceAlicia".
        field.performTextClearance()
        field.performTextInput("Alicia")
        compose.clickable("保存").performClick()

        // Saving returns to profile_edit, and the server's name is read only after that
        // navigation.
        compose.waitFor(10_000) { nav.currentDestination?.route == "profile_edit" }
        assertEquals("Alicia", serverUser().name)
        compose.runOnIdle { nav.popBackStack() }
        compose.waitFor(5_000) { nav.currentDestination?.route == "profile" }
        compose.waitForText("Alicia")

        // Switches the app's session, so listContacts returns Bob's contacts; single fails unless
        // Alice appears exactly once.
        party.loginAs(bob)
        runBlocking { assertEquals("Alicia", UserRepository.listContacts().successOrThrow().single { it.id == alice }.name) }
    }

    @Test
    fun editField_region_picksProvinceCityDistrict() {
        show("edit_field/region")
        compose.waitForText("修改地区")
        compose.clickable("广东省").performClick()
        compose.clickable("深圳市").performClick()
        compose.clickable("南山区").performClick()
        compose.clickable("保存").performClick()
        // The three picked names are expected on the server joined by single spaces.
        compose.waitFor(10_000) { serverUser().region == "广东省 深圳市 南山区" }
    }

    @Test
    fun profileEdit_avatarUpload_andRegionFromTheDevicesLocation() {
        show("profile_edit")
        compose.waitForText("点击更换头像")

        // Avatar: the picker answers with a file; its bytes end up on the server as the avatar.
        val bytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 4)
        // Written to the cache directory and handed back as a file Uri, as a picker's result would
        // be.
        val picked = File(party.context.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        compose.clickable("点击更换头像").performClick()
        val activity = shadowOf(hostActivity())
        // The picker launch is captured here instead of starting anything, and receiveResult
        // answers it as if the user picked the file.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        compose.waitFor(10_000) { serverUser().avatar.isNotEmpty() }
        // The stored upload is looked up by the part of the avatar URL after its last "/".
        val key = serverUser().avatar.substringAfterLast("/")
        assertArrayEquals(bytes, synchronized(server) { server.uploads.getValue(key).bytes })
        // The upload ends with a profile reload; the region step starts after it, so that reload can't show the old region.
        compose.waitForText("点击更换头像")

        // Region: the location permission is granted, the device has a fix, the Geocoder names it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A last-known GPS fix timestamped now, with the location service and its provider
        // enabled.
        val lm = hostActivity().getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.53; longitude = 113.93; time = System.currentTimeMillis()
        })
        // The expected region below is adminArea, locality and subLocality of this address, joined
        // with spaces.
        FixedGeocoder.address = Address(java.util.Locale.CHINA).apply { adminArea = "广东省"; locality = "深圳市"; subLocality = "南山区" }
        compose.clickable("地区").performClick()
        compose.waitFor(10_000) { serverUser().region == "广东省 深圳市 南山区" }
        compose.waitForText("广东省 深圳市 南山区")
    }

    @Test
    fun registeredContacts_countsTheNumbersOnTheServer() {
        val bob = party.register("Bob")
        // Bob's number twice, once with a "+86 " prefix and once in 4-character groups (for
        // example "13812345678" becomes "1381-2345-678"), plus one unregistered number.
        PhoneContacts.numbers = listOf("+86 " + party.phoneOf(bob), party.phoneOf(bob).chunked(4).joinToString("-"), "13000000000")
        // Registers the provider under the contacts authority, so contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val done = CompletableDeferred<Pair<CheckContactsResult, String?>>()
        runBlocking {
            // The check runs in runBlocking's scope and reports through the callback, whose result
            // the deferred carries out.
            checkRegisteredContacts({}, party.context, this) { r, err -> done.complete(r to err) }
            // If the callback never fires, withTimeout throws after 10 s and fails the test.
            val (result, error) = withTimeout(10_000) { done.await() }
            assertNull(error)
            assertEquals(2, result.totalContacts) // the same number twice counts once
            assertEquals(1, result.registeredCount)
        }
    }

    /** The phone's contacts: one NUMBER column. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the projection, selection and sort order, and returns the configured numbers in
         * one column.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { numbers.forEach { addRow(arrayOf(it)) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Write calls change nothing: insert gives null, delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            /**
             * Shared by every instance; set it before the provider is queried.
             */
            var numbers = emptyList<String>()
        }
    }

    /** The platform Geocoder, answering with [address]. */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
            // Ignores the coordinates and maxResults; while address is null the listener gets an
            // empty list.
            listener.onGeocode(listOfNotNull(address))
        }

        companion object {
            var address: Address? = null
        }
    }

    companion object {
        /**
         * One server per class: started before the first test and shut down after the last, so all
         * tests share its users and data.
         */
        private lateinit var server: ChatServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ChatServer().start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.shutdown()
    }
}
