/*
 * Describes an update check result: new version, update log, force flag and download address.
 */
package com.example.chatapp.network.dto

data class VersionInfoDTO(
    val has_update: Boolean = false,
    val version_name: String = "",
    val version_code: Int = 0,
    val update_log: String = "",
    val is_force: Boolean = false,
    val download_url: String = ""
)
