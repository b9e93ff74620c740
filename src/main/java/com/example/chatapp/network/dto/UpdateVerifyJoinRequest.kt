/*
 * Request payload with a single join-verification flag, which defaults to false.
 */
package com.example.chatapp.network.dto

data class UpdateVerifyJoinRequest(val is_verify_join: Boolean = false)
