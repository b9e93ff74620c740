/*
 * Carries a list of phone number strings for a contacts check.
 */
package com.example.chatapp.network.dto

data class CheckContactsRequest(
    val phones: List<String>
)
