/*
 * Request body carrying a new phone number and a code, both required strings.
 */
package com.example.chatapp.network.dto

data class UpdatePhoneRequest(
    val new_phone: String,
    val code: String
)
