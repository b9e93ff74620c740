/*
 * Holds blocking in each direction as a separate flag, so a mutual block sets both true.
 */
package com.example.chatapp.network.dto

data class BlacklistCheckDTO(
    val i_blocked_them: Boolean = false,
    val they_blocked_me: Boolean = false
)
