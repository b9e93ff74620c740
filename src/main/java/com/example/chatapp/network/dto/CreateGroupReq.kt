/*
 * Request body for creating a group; the member list and avatar default to empty.
 */
package com.example.chatapp.network.dto

data class CreateGroupReq(val name: String, val member_ids: List<String> = emptyList(), val avatar: String = "")
