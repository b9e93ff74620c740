/*
 * Carries one user's privacy, friend-adding and notification switches as an immutable data class
 * keyed by user_id.
 */
package com.example.chatapp.network.dto

/**
 * With no arguments, every switch defaults to on except phone_visible, which defaults to off.
 */
data class UserSettingDTO(
    val user_id: String = "",
    val require_friend_verification: Boolean = true,
    val require_group_verification: Boolean = true,
    val add_by_phone: Boolean = true,
    val add_by_group: Boolean = true,
    val add_by_id: Boolean = true,
    val add_by_nearby: Boolean = true,
    val profile_public: Boolean = true,
    val phone_visible: Boolean = false,
    val online_visible: Boolean = true,
    val read_receipt: Boolean = true,
    val friend_recommendation: Boolean = true,
    val notification_enabled: Boolean = true,
    val sound_enabled: Boolean = true,
    val show_detail: Boolean = true
)
