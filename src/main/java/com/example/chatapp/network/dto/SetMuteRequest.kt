/*
 * Request body setting a user's mute flag together with an expiry, carried as a plain string.
 */
package com.example.chatapp.network.dto

data class SetMuteRequest(val user_id: String, val is_muted: Boolean, val mute_expire: String)
