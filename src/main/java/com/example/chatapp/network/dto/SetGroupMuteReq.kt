/*
 * Request body pairing a group id with a flag saying whether that group is muted.
 */
package com.example.chatapp.network.dto

data class SetGroupMuteReq(val group_id: String, val is_muted: Boolean)
