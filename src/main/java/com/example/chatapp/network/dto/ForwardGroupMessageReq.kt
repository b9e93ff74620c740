/*
 * Request to forward one message, identified by its id, to a group.
 */
package com.example.chatapp.network.dto

data class ForwardGroupMessageReq(val message_id: String, val to_group_id: String)
