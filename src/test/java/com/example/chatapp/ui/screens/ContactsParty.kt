/*
 * Registers users on the stub server through the app's UserRepository and switches the app's login
 * between them. The init block sets up SessionManager and points ApiClient at the server, so it
 * has run before any register or loginAs. register keeps each user's phone, which loginAs looks up
 * by id and fails on an unknown one; ok turns an Error Result into an AssertionError.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chatapp.network.ApiClient
import com.example.chatapp.network.Result
import com.example.chatapp.network.SessionManager
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import stubserver.ChatServer

/**
 * Users registered on the server replacement through UserRepository, as the app registers them;
 * [loginAs] switches the app's session between them.
 */
class ContactsParty(val server: ChatServer) {
    val context: Context = ApplicationProvider.getApplicationContext()
    private val phones = HashMap<String, String>()

    init {
        SessionManager.init(context)
        ApiClient.baseUrl = server.baseUrl
    }

    fun register(name: String): String = runBlocking {
        // The phone is eleven digits: 13 plus the last nine digits of nanoTime, for example 13 and
        // 123456789 give 13123456789.
        val phone = "13" + System.nanoTime().toString().takeLast(9)
        UserRepository.sendSmsCode(phone, "register").ok()
        val user = UserRepository.register(name, phone, server.lastSmsCode(phone)!!, PASSWORD, "").ok()
        phones[user.id] = phone
        user.id
    }

    fun loginAs(userId: String) = runBlocking {
        UserRepository.login(phones.getValue(userId), PASSWORD, false).ok()
        Unit
    }

    private fun <T> Result<T>.ok(): T {
        if (this is Result.Error) throw AssertionError("expected Success, got Error($message)")
        return (this as Result.Success).data
    }

    companion object {
        const val PASSWORD = "pass1234"
    }
}
