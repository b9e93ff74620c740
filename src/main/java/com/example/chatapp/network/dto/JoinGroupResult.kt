/*
 * Wraps a single is_verify_join flag, which is false when not given.
 */
package com.example.chatapp.network.dto

data class JoinGroupResult(
    val is_verify_join: Boolean = false
)
