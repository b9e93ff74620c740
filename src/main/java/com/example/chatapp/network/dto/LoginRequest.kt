/*
 * Holds login credentials: the password is required, while phone and id default to empty.
 */
package com.example.chatapp.network.dto

data class LoginRequest(
    val phone: String = "",
    val id: String = "",
    val password: String
)
