/*
 * Launches the record-audio permission request, and the launcher's registered callback receives
 * the grant result.
 */
package com.example.chatapp.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun requestAudioPermission(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}
