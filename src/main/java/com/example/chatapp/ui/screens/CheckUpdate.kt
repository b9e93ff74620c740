/*
 * Asks UserRepository whether a build newer than localVersionCode exists, then writes the outcome
 * into the caller's Compose states on the main thread. The caller sets isCheckingUpdate before
 * calling, and this function only clears it.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.VersionInfoDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(
    localVersionCode: Int,
    isCheckingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    latestVersion: androidx.compose.runtime.MutableState<VersionInfoDTO?>,
    showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    versionInfo: androidx.compose.runtime.MutableState<String>
) {
    // The repository call runs on whatever dispatcher the caller's coroutine uses.
    val result = UserRepository.checkUpdate(localVersionCode)
    // UI state is updated on the main thread
    withContext(Dispatchers.Main) {
        // The flag is cleared before branching, so it resets on success and on error alike.
        isCheckingUpdate.value = false
        when (result) {
            is Result.Success -> {
                // For example, has_update true with version_name "2.1" stores the DTO, opens the
                // dialog and shows "v2.1".
                if (result.data.has_update) {
                    latestVersion.value = result.data
                    showUpdateDialog.value = true
                    versionInfo.value = "发现新版本 v${result.data.version_name}"
                } else {
                    versionInfo.value = "已是最新版本"
                }
            }
            is Result.Error -> {
                // The repository's error message is shown as it is.
                versionInfo.value = result.message
            }
        }
    }
}
