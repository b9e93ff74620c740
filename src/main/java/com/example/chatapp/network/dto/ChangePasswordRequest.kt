/*
 * Carries the current password and the replacement password together as one request value.
 */
package com.example.chatapp.network.dto

data class ChangePasswordRequest(
    val old_password: String,
    val new_password: String
)
