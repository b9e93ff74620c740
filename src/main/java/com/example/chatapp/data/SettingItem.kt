/*
 * One settings row: icon id, title, optional subtitle, arrow and switch state.
 */
package com.example.chatapp.data

data class SettingItem(
    val icon: Int,
    val title: String,
    val subtitle: String = "",
    val hasArrow: Boolean = true,
    val hasSwitch: Boolean = false,
    val isSwitchOn: Boolean = false
)
