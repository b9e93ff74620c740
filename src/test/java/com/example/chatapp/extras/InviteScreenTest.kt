/*
 * Drives the invite page against the ChatServer that ExtrasParty starts. An inviter and one
 * invitee register through the app, and then the inviter's session renders InviteComposable in a
 * NavHost with one destination. The test waits for the server-loaded stats and QR image, copies
 * the code and the link through the clipboard, checks that the link resolves to MainActivity, and
 * scrolls to the rules.
 */
package com.example.chatapp.extras

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.InviteComposable
import com.example.chatapp.MainActivity
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Invitations through InviteComposable, against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class InviteScreenTest {
    /**
     * Order 0 adds ComponentActivity to the package manager before the order-1 compose rule
     * launches it.
     */
    @get:Rule(order = 0)
    val registerActivity = ExtrasParty.registerActivity()

    /** Effects on the main thread as in the app. */
    @get:Rule(order = 1)
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var party: ExtrasParty

    @Before
    fun setUp() {
        // Each test gets a fresh ExtrasParty with its own server, and ApiClient points at that
        // server; tearDown shuts it down.
        party = ExtrasParty(compose)
    }

    @After
    fun tearDown() = party.tearDown()

    // The stats and the QR image come from the server; the code and the link are copied, and the link opens the app; the rules show.
    @Test
    fun statsQrCopyAndRules() {
        // The inviter's user id serves as the invite code, and the header below shows it as such.
        val inviter = party.registerAndLogin("邀请人", "13700000011")
        party.registerAndLogin("新朋友", "13700000012", inviteCode = inviter)
        // Registering the invitee left their session active, so the inviter logs back in before
        // the page loads.
        party.loginAs("13700000011")
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "invite") {
                // InviteComposable returns a composable body, which is invoked with the
                // destination scope and the back-stack entry.
                composable("invite") { InviteComposable(nav)(this, it) }
            }
        }

        party.waitForText("邀请码：$inviter")
        compose.onNodeWithText("已邀请人数").assertExists()
        // 1 is the invitee who registered with the code.
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("再邀3位开通").assertExists()
        // The QR image arrives separately from the stats, so it gets its own wait.
        party.waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("邀请二维码")).fetchSemanticsNodes().isNotEmpty() }

        val clipboard = party.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each button is scrolled into view before the click, and the clipboard is read right
        // after it.
        compose.onNodeWithText("复制邀请码：$inviter").performScrollTo().performClick()
        compose.onNodeWithText("邀请码已复制").assertExists()
        assertEquals(inviter, clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("复制链接").performScrollTo().performClick()
        compose.onNodeWithText("邀请链接已复制").assertExists()
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("chatapp://register?inviter_id=$inviter", link)
        // Opening the link starts MainActivity, whose register page takes the inviter from it
        val opens = party.context.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)
        // Resolution goes through the manifest's intent filters. registerActivity added only a
        // MAIN/LAUNCHER filter for ComponentActivity, so a VIEW match on this link has to come
        // from MainActivity.
        assertEquals(MainActivity::class.java.name, opens?.activityInfo?.name)

        compose.onNodeWithText("活动规则").performScrollTo().assertExists()
        compose.onNodeWithText("3. 有效人数 ≥ 3 人时，系统自动为您开通会员资格。").assertExists()
    }
}
