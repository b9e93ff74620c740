/*
 * Holds per-friend settings, a remark plus mute, blacklist and pin flags, all off by default.
 */
package com.example.chatapp.network.dto

data class FriendSettingDTO(
    val remark: String = "",
    val is_muted: Boolean = false,
    val is_blacklist: Boolean = false,
    val is_pinned: Boolean = false
)
