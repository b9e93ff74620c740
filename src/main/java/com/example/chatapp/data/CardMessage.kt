/*
 * Bundles a user's id, name and avatar string into one immutable value.
 */
package com.example.chatapp.data

data class CardMessage(
    val userId: String,
    val name: String,
    val avatar: String
)
