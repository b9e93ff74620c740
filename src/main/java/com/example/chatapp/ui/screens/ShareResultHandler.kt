/*
 * Callback that records a share count and a membership flag, marks this nearby user as selected
 * and then opens the share dialog. All four states are set in one call, and the dialog flag is set
 * last.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.NearbyUserDTO

internal class ShareResultHandler(
    private val nearbyUser: NearbyUserDTO,
    private val shareCount: MutableState<Int>,
    private val isMember: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val showShareDialog: MutableState<Boolean>
) : (Int, Boolean) -> Unit {
    override fun invoke(count: Int, member: Boolean) {
        shareCount.value = count
        isMember.value = member
        selectedUser.value = nearbyUser
        showShareDialog.value = true
    }
}
