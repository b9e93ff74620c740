/*
 * Request body carrying the account's new email address.
 */
package com.example.chatapp.network.dto

data class UpdateEmailRequest(
    val email: String
)
