/*
 * Holds two boolean settings; defaults leave chat open to all and monthly VIP visible.
 */
package com.example.chatapp.network

data class WebsiteConfig(
    val memberOnlyChat: Boolean = false,
    val monthlyVipVisible: Boolean = true
)
