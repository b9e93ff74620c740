package com.example.chatapp.network.dto

/**
 * Both counts default to zero, so an absent field reads as none.
 */
data class CheckContactsResult(
    val total: Int = 0,
    val registered: Int = 0
)
