/*
 * Pairs a group name with the list of users it contains.
 */
package com.example.chatapp.data

data class ContactGroup(
    val name: String,
    val contacts: List<User>
)
