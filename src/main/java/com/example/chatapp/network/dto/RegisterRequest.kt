/*
 * Registration payload where only inviter_id is optional, defaulting to an empty string.
 */
package com.example.chatapp.network.dto

data class RegisterRequest(val name: String, val phone: String, val code: String, val password: String, val inviter_id: String = "")
