/*
 * Wraps a single id string with a default, so it builds without arguments.
 */
package com.example.chatapp.network.dto

data class GetOrCreateChatDTO(
    val id: String = ""
)
