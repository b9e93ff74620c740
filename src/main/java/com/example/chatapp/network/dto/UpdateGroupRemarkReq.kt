/*
 * Request body for a group's remark; if the caller omits the remark, it is empty.
 */
package com.example.chatapp.network.dto

data class UpdateGroupRemarkReq(val group_id: String, val remark: String = "")
