/*
 * Click handler for one nearby user. It starts an add-friend attempt only when the user is neither
 * a friend nor already requested. Otherwise the click does nothing. It hands tryAddFriend three
 * callbacks that share the same state holders: one records share results and opens the share
 * dialog, one opens the greeting dialog, and one stores a send message.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope

internal class FriendRequestAction(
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
    private val sendResult: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only users who are neither friends nor already requested can be added
        if (!friendIds.contains(nearbyUser.id) && !sentRequestIds.contains(nearbyUser.id)) {
            // The callbacks are built fresh on every qualifying click, and each one captures this
            // particular user.
            tryAddFriend(
                nearbyUser,
                scope,
                ShareResultHandler(nearbyUser, shareCount, isMember, selectedUser, showShareDialog),
                GreetDialogOpener(nearbyUser, selectedUser, requestMessage, showGreetDialog),
                SendResultHandler(sendResult)
            )
        }
    }
}
