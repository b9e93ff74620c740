/*
 * Guards friend requests. When invoked, it does nothing if the user's id is already a friend or
 * already requested. Otherwise it calls tryAddFriend with share, greet and send-result callbacks
 * built from the captured state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chatapp.network.dto.NearbyUserDTO

import kotlinx.coroutines.CoroutineScope

/**
 * 对既不是好友、也未发送过好友请求的用户尝试添加好友。
 */
internal class TryAddFriendAction(
    private val friendIds: Set<String>,
    private val nearbyUser: NearbyUserDTO,
    private val sentRequestIds: Set<String>,
    private val scope: CoroutineScope,
    private val shareCount: MutableState<Int>,
    private val isMember: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val showShareDialog: MutableState<Boolean>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>,
    private val sendResult: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Checked against the sets given at construction; an id in either set returns before any
        // callback is built.
        if (friendIds.contains(nearbyUser.id) || sentRequestIds.contains(nearbyUser.id)) return
        // The share and greet callbacks both write selectedUser, so whichever one runs leaves this
        // user selected.
        tryAddFriend(nearbyUser, scope,
            ShareCountCallback(nearbyUser, shareCount, isMember, selectedUser, showShareDialog),
            GreetCallback(nearbyUser, selectedUser, requestMessage, showGreetDialog),
            SendResultCallback(sendResult))
    }
}
