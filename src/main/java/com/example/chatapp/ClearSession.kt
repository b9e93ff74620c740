/*
 * Ends the local session: wipes local data, drops the heartbeat logout listener, stops the
 * heartbeat service, then flips the login flag.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.service.HeartbeatManager
import com.example.chatapp.service.HeartbeatService

internal suspend fun clearSession(
    context: Context,
    isLoggedIn: MutableState<Boolean>
) {
    val localStore = LocalMessageRepository.getInstance(context)
    localStore.clearAllLocalData()
    HeartbeatManager.getInstance(context).setLogoutListener(null)
    HeartbeatService.stop(context)
    // Flipped last, once every teardown step above has run.
    isLoggedIn.value = false
}
