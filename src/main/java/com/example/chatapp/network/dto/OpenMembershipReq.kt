/*
 * Request body carrying only the membership plan, which has no default and must be given.
 */
package com.example.chatapp.network.dto

data class OpenMembershipReq(
    val plan: String
)
