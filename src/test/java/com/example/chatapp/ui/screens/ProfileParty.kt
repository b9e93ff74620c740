package com.example.chatapp.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import stubserver.ChatServer

/**
 * Users registered on the server replacement in this JVM through UserRepository, as the app does it;
 * [loginAs] switches the app's session between them.
 */
class ProfileParty(val server: ChatServer) {
    val context: Context = ApplicationProvider.getApplicationContext()
    private val phones = HashMap<String, String>()

    init {
        SessionManager.init(context)
        SessionManager.clear()
        ApiClient.baseUrl = server.baseUrl
    }

    fun register(name: String): String = runBlocking {
        val phone = newPhone()
        UserRepository.sendSmsCode(phone, "register").successOrThrow()
        val user = UserRepository.register(name, phone, server.lastSmsCode(phone)!!, PASSWORD, "").successOrThrow()
        phones[user.id] = phone
        user.id
    }

    fun phoneOf(userId: String) = phones.getValue(userId)

    fun loginAs(userId: String, password: String = PASSWORD) = runBlocking {
        UserRepository.login(phones.getValue(userId), password, false).successOrThrow()
    }

    companion object {
        const val PASSWORD = "pass1234"
        private var seq = (System.nanoTime() / 1000 % 10_000_000).toInt()
        fun newPhone(): String = "138" + (seq++ % 100_000_000).toString().padStart(8, '0')
    }
}

fun <T> Result<T>.successOrThrow(): T {
    if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
    return (this as Result.Success).data
}

/**
 * Waits (in real time: the server answers on other threads) until [condition] holds. The tests run effects on
 * Dispatchers.Main, as the app does, so the main looper is run while waiting.
 */
fun ComposeTestRule.waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitFor(timeout) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** The clickable node showing [text] (the last one when several show it, e.g. a dialog's button). */
fun ComposeTestRule.clickable(text: String) =
    onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }

/**
 * Hosts a NavHost holding [routes] (the route bodies as ChatApp's NavHost reaches them) and opens [route]. The
 * manifest declares no bare ComponentActivity, so the host activity is built directly.
 */
fun ComposeTestRule.showRoute(route: String, routes: NavGraphBuilder.(NavHostController) -> Unit): NavHostController {
    lateinit var nav: NavHostController
    hosts += Robolectric.buildActivity(ComponentActivity::class.java).setup()
    hosts.last().get().setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "root") {
            composable("root") { }
            routes(nav)
        }
    }
    runOnIdle { nav.navigate(route) }
    return nav
}

private val hosts = ArrayList<ActivityController<ComponentActivity>>()

/** The activity the last [showRoute] started. */
fun hostActivity(): ComponentActivity = hosts.last().get()

/** Ends the activities [showRoute] started (call from @After). */
fun closeRoutes() {
    // Robolectric's destroy leaves the window's views attached, so the Compose view is swapped out first: its
    // composition (and the Recomposer the next test would wait on) is disposed when it detaches.
    hosts.forEach { it.get().setContentView(android.view.View(it.get())); it.pause().stop().destroy() }
    hosts.clear()
    shadowOf(Looper.getMainLooper()).idle()
}
