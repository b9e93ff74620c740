/*
 * Holds one nearby-user record parsed from JSON, with distance and last activity kept as plain
 * strings.
 */
package com.example.chatapp.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values; the JSON key
 * is_virtual fills isVirtualUser.
 */
data class NearbyUserDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "未知",
    val status: String = "",
    val distance: String = "",
    val last_active: String = "",
    @SerializedName("is_virtual") val isVirtualUser: Boolean = false
)
