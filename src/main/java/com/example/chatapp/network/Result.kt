package com.example.chatapp.network

/**
 * Outcome of a server call: [Success] with its data (and the server's message, when it sends one),
 * or [Error] with the message to show and, for a wrong password, the attempts left.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T, val message: String? = null) : Result<T>()
    data class Error(val message: String, val remaining: Int? = null) : Result<Nothing>()
}
