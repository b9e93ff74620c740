/*
 * Sends a friend request to the selected nearby user and writes the outcome into state the caller
 * owns. The server's reply text decides whether the user joins the friend set or the
 * pending-request set. A failure only updates the result message.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.NearbyUserDTO

internal suspend fun sendFriendRequest(
    friendIds: MutableSet<String>,
    sentRequestIds: MutableSet<String>,
    sending: MutableState<Boolean>,
    selectedUser: MutableState<NearbyUserDTO?>,
    requestMessage: MutableState<String>,
    sendResult: MutableState<String>,
    showGreetDialog: MutableState<Boolean>
) {
    sending.value = true
    // The caller must set selectedUser before calling, because a null selection throws here.
    val user = selectedUser.value!!
    when (val result = UserRepository.sendFriendRequest(user.id, requestMessage.value, "nearby")) {
        is Result.Success -> {
            sendResult.value = result.data
            // The server reports an immediate friendship instead of a pending request
            if (result.data.contains("已添加为好友")) {
                friendIds.add(user.id)
            } else {
                sentRequestIds.add(user.id)
            }
            // Only success closes the dialog and clears the selection, so after an error the
            // dialog stays open for another attempt.
            showGreetDialog.value = false
            selectedUser.value = null
        }
        is Result.Error -> {
            sendResult.value = result.message
        }
    }
    // Reset after both branches, so the label goes back to its idle text.
    sending.value = false
}
