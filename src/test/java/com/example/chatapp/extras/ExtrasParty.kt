package com.example.chatapp.extras

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.AuthInterceptor
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ChatServer

/** The server replacement and the app pointed at it, with users registered and logged in through the app. */
class ExtrasParty(private val compose: ComposeContentTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val server: ChatServer = ChatServer().start()

    init {
        SessionManager.init(context)
        SessionManager.clear()
        ApiClient.baseUrl = server.baseUrl
        AuthInterceptor.setOnTokenInvalid { }
    }

    /** Registers [name] through the app (SMS code read from the server) and logs in as them; returns the id. */
    fun registerAndLogin(name: String, phone: String, inviteCode: String = ""): String = runBlocking {
        (UserRepository.sendSmsCode(phone, "register") as? Result.Error)?.let { error(it.message) }
        val code = server.lastSmsCode(phone)!!
        (UserRepository.register(name, phone, code, PASSWORD, inviteCode) as? Result.Error)?.let { error(it.message) }
        val user = UserRepository.login(phone, PASSWORD, false)
        (user as? Result.Error)?.let { error(it.message) }
        (user as Result.Success).data.id
    }

    fun loginAs(phone: String) = runBlocking {
        (UserRepository.login(phone, PASSWORD, false) as? Result.Error)?.let { error(it.message) }
    }

    /** Lets network answers arrive: real time passes and the main looper runs what was posted to it. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            // With the clock held (a spinner animates), frames are stepped one at a time.
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
        }
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitForNoText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty() }

    fun tearDown() = server.shutdown()

    companion object {
        const val PASSWORD = "secret1"

        /** createComposeRule starts a ComponentActivity, which the app's manifest doesn't list. */
        fun registerActivity() = object : ExternalResource() {
            override fun before() {
                val app = RuntimeEnvironment.getApplication()
                val component = ComponentName(app, ComponentActivity::class.java)
                shadowOf(app.packageManager).addActivityIfNotPresent(component)
                shadowOf(app.packageManager).addIntentFilterForActivity(
                    component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                )
            }
        }
    }
}
