/*
 * Password reset payload of phone, code and password, all three required with no defaults.
 */
package com.example.chatapp.network.dto

data class ResetPasswordRequest(val phone: String, val code: String, val password: String)
