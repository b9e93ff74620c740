/*
 * Request body setting a user's membership flag together with an expiry, carried as a plain
 * string.
 */
package com.example.chatapp.network.dto

data class SetMemberRequest(val user_id: String, val is_member: Boolean, val member_expire: String)
