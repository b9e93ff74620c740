/*
 * Two-argument callback that records the share count and member flag it receives, then selects the
 * captured user and opens the share dialog.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.dto.NearbyUserDTO

/**
 * 记录分享次数与会员状态，选中该用户并弹出分享对话框。
 */
internal class ShareCountCallback(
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
        // The dialog flag is set last, after the count, member flag and selected user are stored.
        showShareDialog.value = true
    }
}
