/*
 * Holds one target's id, type and display fields; remark and lastTime default empty, memberCount
 * zero.
 */
package com.example.chatapp.ui.screens

data class ForwardTarget(
    val id: String,
    val type: ForwardTargetType,
    val name: String,
    val avatar: String,
    val remark: String = "",
    val lastTime: String = "",
    val memberCount: Int = 0,
)
