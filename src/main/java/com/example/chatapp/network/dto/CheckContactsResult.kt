/*
 * Gson reads the JSON keys total and registered into these renamed counts.
 */
package com.example.chatapp.network.dto

import com.google.gson.annotations.SerializedName

data class CheckContactsResult(
    @SerializedName("total") val totalContacts: Int = 0,
    @SerializedName("registered") val registeredCount: Int = 0
)
