/*
 * Sets the current tab to "profile" and increments the refresh key, for example from 3 to 4, so
 * readers of the key see a new value.
 */
package com.example.chatapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 切换到个人 Tab，并递增 profileRefreshKey 以刷新 ProfileScreen
 */
@Suppress("UNUSED_PARAMETER")
internal class ProfileTabRefresh(
    private val currentTab: MutableState<String>,
    private val profileRefreshKey: MutableState<Int>
) {
    /**
     * The scope argument is not used.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        currentTab.value = "profile"
        (profileRefreshKey.value + 1).also { profileRefreshKey.value = it }
    }
}
