package com.example.chatapp.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubserver.ChatServer

/**
 * Two registered users who are friends, on the server replacement in this JVM, made through
 * UserRepository as the app does it. [loginAs] switches the app's session between them.
 */
class ChatParty(val server: ChatServer) {
    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var aliceId: String
    lateinit var bobId: String
    lateinit var chatId: String
    private val phones = HashMap<String, String>()

    fun setUp(): ChatParty = runBlocking {
        SessionManager.init(context)
        ApiClient.baseUrl = server.baseUrl
        val n = System.nanoTime().toString().takeLast(7)
        aliceId = register("Alice", "138$n" + "1")
        bobId = register("Bob", "139$n" + "2")
        // Alice asks, Bob accepts: both become friends and their chat opens.
        loginAs(aliceId)
        (UserRepository.sendFriendRequest(bobId, "hi") as? Result.Error)?.let { error(it.message) }
        loginAs(bobId)
        val req = (UserRepository.listFriendRequests() as Result.Success).data.first { it.user_id == aliceId }
        (UserRepository.acceptFriendRequest(req.id) as? Result.Error)?.let { error(it.message) }
        chatId = (UserRepository.getOrCreateChat(aliceId) as Result.Success).data
        this@ChatParty
    }

    private suspend fun register(name: String, phone: String): String {
        (UserRepository.sendSmsCode(phone, "register") as? Result.Error)?.let { error(it.message) }
        val code = server.lastSmsCode(phone)!!
        val user = (UserRepository.register(name, phone, code, PASSWORD, "") as Result.Success).data
        phones[user.id] = phone
        return user.id
    }

    /** Logs the app in as [userId] and starts from an empty local store, as on a fresh login. */
    fun loginAs(userId: String) = runBlocking {
        (UserRepository.login(phones.getValue(userId), PASSWORD, false) as? Result.Error)?.let { error(it.message) }
        LocalMessageRepository.getInstance(context).clearAllLocalData()
    }

    private var service: org.robolectric.android.controller.ServiceController<MessagePollingService>? = null

    /** Creates the app's sync service, as the app does after login, and syncs once with the server. */
    fun startSync() {
        service = service ?: Robolectric.buildService(MessagePollingService::class.java).create()
        MessagePollingService.syncOnce(context)
        // The first sync merges the whole history into open chats; a delete made while it is still
        // in flight would come back with it, so tests act only after it has finished.
        val synced = MessagePollingService::class.java.getDeclaredField("hasSynced").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 10_000
        while (synced.get(service!!.get()) != true && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    fun stopSync() {
        service?.destroy()
        service = null
    }

    /** Bob (or whoever is logged in) sends [text] to the pair chat through the app's own send. */
    fun send(text: String, quoteId: String? = null): String = runBlocking {
        (sendChatMessage(chatId, text, quoteId) as Result.Success).data.id
    }

    companion object {
        const val PASSWORD = "pass1234"
    }
}

/**
 * Shows [content] in a fresh ComponentActivity for a createEmptyComposeRule() test: the app's
 * manifest declares no bare ComponentActivity, so createComposeRule() can't start one.
 */
fun showInActivity(content: @Composable () -> Unit): ActivityController<ComponentActivity> {
    hostShown.value = true
    return Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
        it.get().setContent { if (hostShown.value) content() }
    }
}

/** Cleared at the end of a test so that the screen leaves composition while compose still idles it. */
val hostShown = androidx.compose.runtime.mutableStateOf(true)
