/*
 * Runs two checks in order before turning on voice mode: the member check first, then the audio
 * permission check.
 */
package com.example.chatapp.ui.components

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Enters voice mode once membership and microphone permission are confirmed.
internal suspend fun startVoiceModeIfAllowed(
    context: Context,
    hasPermission: MutableState<Boolean>,
    isVoiceMode: MutableState<Boolean>,
    showMemberDialog: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // If the member check fails, nothing else happens, not even the permission prompt.
    if (checkMemberPermission(showMemberDialog)) {
        if (checkAudioPermission(context, hasPermission)) {
            isVoiceMode.value = true
        } else {
            // Voice mode stays off on this path; only the permission request is launched.
            requestAudioPermission(permissionLauncher)
        }
    }
}
