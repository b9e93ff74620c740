/*
 * Carries one agreement text, found by its key, with its title and content.
 */
package com.example.chatapp.network.dto

data class AgreementDTO(
    val key: String = "",
    val title: String = "",
    val content: String = ""
)
